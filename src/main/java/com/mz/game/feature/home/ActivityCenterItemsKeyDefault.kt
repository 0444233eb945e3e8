/*
 * Key function that returns null for every item, whatever its value.
 */
package com.mz.game.feature.home

object ActivityCenterItemsKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
