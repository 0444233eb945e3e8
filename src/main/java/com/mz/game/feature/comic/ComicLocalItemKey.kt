/*
 * Maps an index to a key by passing the index and its item to key.
 */
package com.mz.game.feature.comic

internal class ComicLocalItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
