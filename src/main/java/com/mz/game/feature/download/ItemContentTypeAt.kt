/*
 * Turns a per-task contentType function into an index lookup over items; index must lie within
 * items' bounds.
 */
package com.mz.game.feature.download

import com.mz.game.data.local.entity.DownloadTaskEntity

internal class ItemContentTypeAt(
    private val contentType: (DownloadTaskEntity) -> Any?,
    private val items: List<DownloadTaskEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
