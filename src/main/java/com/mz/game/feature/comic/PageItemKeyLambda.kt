/*
 * Adapts a key function over index and item into one that takes only an index.
 */
package com.mz.game.feature.comic

class PageItemKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
