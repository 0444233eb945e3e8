/*
 * Ignores its argument and returns null, and its Nothing? result type fits any nullable
 * content-type slot.
 */
package com.mz.game.feature.comic.aggregation

private object CopyMangaHubNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
