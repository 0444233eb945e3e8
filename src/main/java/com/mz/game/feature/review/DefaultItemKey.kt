package com.mz.game.feature.review

// Default content type for lazy list items: none.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item is told apart.
     */
    override fun invoke(item: Any?): Any? = null
}
