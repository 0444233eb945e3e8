package com.mz.game.feature.assistant.character

/**
 * Turns a per-item content-type lambda into an index lookup over items; an out-of-range index
 * throws.
 */
class ConversationItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
