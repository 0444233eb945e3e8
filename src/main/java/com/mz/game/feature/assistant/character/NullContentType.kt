/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.mz.game.feature.assistant.character

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
