/*
 * Turns a per-item content-type function into a per-index lookup over items.
 */
package com.mz.game.feature.home

class ActivityCenterItemsContentType(
    contentType: (Any) -> Any?,
    items: List<Any>
) : (Int) -> Any? {
    val contentType = contentType
    val items = items

    override fun invoke(p1: Int): Any? = this.contentType(items[p1])
}
