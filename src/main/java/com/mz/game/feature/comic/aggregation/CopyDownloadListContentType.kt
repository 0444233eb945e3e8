/*
 * Adapts a per-item content type lambda into the index-based form a lazy grid asks for, reading
 * items[index].
 */
package com.mz.game.feature.comic.aggregation

import java.io.File

internal class CopyDownloadListContentType(
    private val contentType: (Pair<File, CopyLocalInfo>) -> Any?,
    private val items: List<Pair<File, CopyLocalInfo>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
