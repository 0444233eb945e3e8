/*
 * Turns a lazy-list index into the key of items[index]; an index outside items throws.
 */
package com.mz.game.feature.home

internal class DraftMarketItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}
