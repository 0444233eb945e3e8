/*
 * Maps a list index to its item's content type using the given function.
 */
package com.mz.game.feature.comic

internal class ComicLocalChapterContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
