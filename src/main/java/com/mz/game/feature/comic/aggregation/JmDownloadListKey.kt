/*
 * Maps a grid index to an item key by applying the key lambda to items[index].
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.feature.comic.ComicDownloadProgress

internal class JmDownloadListKey(
    private val key: (ComicDownloadProgress) -> Any,
    private val items: List<ComicDownloadProgress>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
