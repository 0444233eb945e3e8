package com.mz.game.feature.comic

// Maps a grid index to the key of the item at that index.
// Adapts a per-item key function to the index form; index must be within items.
class ItemKeyAt<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
