/*
 * Orders CopyMangaChapter items ascending by index, the same rule as the chapter comparator.
 */
package com.mz.game.data.remote.copymanga

class BookVolumesByIndex : Comparator<CopyMangaChapter> {
    override fun compare(left: CopyMangaChapter, right: CopyMangaChapter): Int = compareValues(left.index, right.index)
}
