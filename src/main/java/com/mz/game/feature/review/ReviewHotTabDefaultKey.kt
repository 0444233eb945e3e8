/*
 * This key function returns null for every item, so items get no custom key.
 */
package com.mz.game.feature.review

object ReviewHotTabDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
