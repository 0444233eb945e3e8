/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.mz.game.feature.review

class ItemKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
