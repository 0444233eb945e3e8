/*
 * Orders volumes by ascending CopyMangaChapter index; other element types throw
 * ClassCastException.
 */
package com.mz.game.data.remote.copymanga

class VolumeIndexComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as CopyMangaChapter).index, (b as CopyMangaChapter).index)
    }
}
