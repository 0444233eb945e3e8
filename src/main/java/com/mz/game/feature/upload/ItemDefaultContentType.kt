/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.mz.game.feature.upload

object ItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

}
