/*
 * Adapts an item-based key function to an index-based one via items[index].
 */
package com.mz.game.feature.comic

private class FavoriteKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
