/*
 * Maps a list index to contentType of items at that index; an out-of-range index throws.
 */
package com.mz.game.feature.comic

import com.mz.game.data.remote.comic.ComicNodeProbeResult

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<ComicNodeProbeResult>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
