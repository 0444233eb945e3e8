/*
 * Turns a per-progress content type lambda into the index-based form a lazy grid asks for, reading
 * items[index] on each call.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.feature.comic.ComicDownloadProgress

internal class JmDownloadListContentType(
    private val contentType: (ComicDownloadProgress) -> Any?,
    private val items: List<ComicDownloadProgress>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
