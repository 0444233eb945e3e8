/*
 * Returns null for every item, so all items report the same content type.
 */
package com.mz.game.feature.comic

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
