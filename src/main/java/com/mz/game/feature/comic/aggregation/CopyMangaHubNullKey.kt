/*
 * A private callable object that ignores its argument and always returns null.
 */
package com.mz.game.feature.comic.aggregation

private class CopyMangaHubNullKey {
    /**
     * Return type Nothing? means null is the only possible result.
     */
    operator fun invoke(item: Any?): Nothing? = null
}
