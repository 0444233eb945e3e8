package com.mz.game.feature.comic

/** Content type lambda for the page list items; every page shares the same (null) type. */
private class ComicReaderPageIndexLambda(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes still throw IndexOutOfBoundsException; the element itself is
        // unused.
        items[index]
        return null
    }
}
