/*
 * Turns a per-item key function into the index lookup the grid calls. The index must be within
 * items.
 */
package com.mz.game.feature.comic.aggregation

internal class GridItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
