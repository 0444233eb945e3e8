package com.mz.game.feature.assistant.character

/**
 * Turns a per-item key lambda into an index-based key lookup over items.
 */
class ConversationItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
