/*
 * A function that ignores its argument and always returns null.
 */
package com.mz.game.feature.assistant

internal object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
