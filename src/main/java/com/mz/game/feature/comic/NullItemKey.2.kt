package com.mz.game.feature.comic

/**
 * Returning null for every item leaves the grid keying items by their position.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
