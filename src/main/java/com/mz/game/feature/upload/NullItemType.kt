/*
 * Returns null for any input, fitting where a content-type function is expected.
 */
package com.mz.game.feature.upload

object NullItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
