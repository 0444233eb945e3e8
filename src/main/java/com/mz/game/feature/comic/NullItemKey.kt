package com.mz.game.feature.comic

// Default grid item key: no key for any item.
// Returning null for every item leaves the grid keying items by their position.
// Ignores its argument and yields null for every item.
object NullItemKey : Function1<Any, Void?> {
    /**
     * Always null, so the grid keys every item by position.
     */
    override fun invoke(item: Any): Void? = null
}
