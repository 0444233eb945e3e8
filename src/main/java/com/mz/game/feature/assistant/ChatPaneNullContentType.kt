package com.mz.game.feature.assistant

/**
 * Gives every item a null content type, the same value items() uses by default.
 */
private object ChatPaneNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
