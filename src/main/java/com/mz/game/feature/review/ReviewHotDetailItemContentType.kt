/*
 * Adapts an item-based content-type function to the index form that lazy lists use, by looking up
 * items[index].
 */
package com.mz.game.feature.review

class ReviewHotDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
