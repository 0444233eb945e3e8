/*
 * Adapts an item-based content-type function to an index-based one by reading items[index].
 */
package com.mz.game.feature.comic

private class FavoriteContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
