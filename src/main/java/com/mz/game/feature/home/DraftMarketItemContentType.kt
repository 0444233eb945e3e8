/*
 * Turns a lazy-list index into the content type of items[index], so the index must be within
 * items.
 */
package com.mz.game.feature.home

internal class DraftMarketItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
