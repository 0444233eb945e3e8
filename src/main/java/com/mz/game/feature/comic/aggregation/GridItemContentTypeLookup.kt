/*
 * Adapts a per-item content type function to the index-based form the lazy grid calls.
 */
package com.mz.game.feature.comic.aggregation

internal class GridItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
