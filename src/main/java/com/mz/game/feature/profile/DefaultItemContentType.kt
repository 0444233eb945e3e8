package com.mz.game.feature.profile

/**
 * Returns null for every item.
 */
object `DefaultItemContentType` : Function1<Any?, Any?> {
    /**
     * Ignores the item, so every input yields the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
