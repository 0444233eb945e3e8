/*
 * Turns an item-based key function into an index lookup over a fixed items list.
 */
package com.mz.game.feature.assistant

internal class ChatPaneItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
