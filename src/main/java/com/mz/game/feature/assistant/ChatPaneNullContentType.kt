/*
 * Content-type function that ignores its item and always returns null.
 */
package com.mz.game.feature.assistant

internal object ChatPaneNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
