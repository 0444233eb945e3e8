package com.mz.game.feature.comic

// Default grid item key: no key for any item.
object NullItemKey : Function1<Any, Void?> {
    /**
     * Always null, so the grid keys every item by position.
     */
    override fun invoke(item: Any): Void? = null
}
