/*
 * A function object that gives a null key for any item.
 */
package com.mz.game.feature.upload

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
