/*
 * Adapts an item-based content-type function to the index-based form a lazy list takes.
 */
package com.mz.game.feature.assistant

internal class ChatPaneItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
