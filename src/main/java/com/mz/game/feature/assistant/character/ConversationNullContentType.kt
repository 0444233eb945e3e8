package com.mz.game.feature.assistant.character

/**
 * Content-type function that ignores its argument and always returns null.
 */
object ConversationNullContentType : Function1<Any?, Nothing?> {
  override fun invoke(p1: Any?): Nothing? = null
}
