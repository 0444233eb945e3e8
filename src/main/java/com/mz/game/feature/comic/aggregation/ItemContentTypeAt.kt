package com.mz.game.feature.comic.aggregation

// Maps a list index to the content type of the item at that position.
class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must be within items' bounds. The type comes from the item itself.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
