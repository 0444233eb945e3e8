package com.mz.game.feature.comic

/**
 * Ignores its argument and yields null for every item.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
