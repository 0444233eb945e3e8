/*
 * Turns a per-task key function into an index lookup over items; an out-of-range index throws.
 */
package com.mz.game.feature.download

import com.mz.game.data.local.entity.DownloadTaskEntity

internal class ItemKeyAt(
    private val key: (DownloadTaskEntity) -> Any,
    private val items: List<DownloadTaskEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
