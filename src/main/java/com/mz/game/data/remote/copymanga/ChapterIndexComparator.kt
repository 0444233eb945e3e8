/*
 * Orders chapters by ascending index; non-CopyMangaChapter elements throw ClassCastException.
 */
package com.mz.game.data.remote.copymanga

class ChapterIndexComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as CopyMangaChapter).index, (b as CopyMangaChapter).index)
    }
}
