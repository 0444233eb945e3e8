package com.mz.game.feature.comic

// Maps a grid index to the content type of the item at that index.
// Adapts a per-item content type to the index form; index must be within items.
class ItemContentTypeAt<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * A null content type is allowed and passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
