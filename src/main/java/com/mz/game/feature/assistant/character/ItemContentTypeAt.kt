/*
 * Turns a per-item content-type function into the index-based lookup that a lazy list calls.
 */
package com.mz.game.feature.assistant.character

class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
