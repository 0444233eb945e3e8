package com.mz.game.feature.comic.aggregation

// Maps a list index to the key of the item at that position.
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Index must be within items' bounds. The key comes from the item, not the index.
        return key.invoke(items[index])
    }
}
