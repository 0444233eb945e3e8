/*
 * Turns an item-based key function into an index-based one. An out-of-range index throws.
 */
package com.mz.game.feature.review

class ReviewHotTabItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
