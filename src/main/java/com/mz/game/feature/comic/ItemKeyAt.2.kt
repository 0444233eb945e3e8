package com.mz.game.feature.comic

/**
 * Adapts a per-item key function to the index form; index must be within items.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
