/*
 * Resolves a key for a list index by applying key to that item.
 */
package com.mz.game.feature.home

class ActivityCenterItemsKey(key: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    val key = key
    val items = items
    override fun invoke(p1: Int): Any? = this.key(items[p1])
}
