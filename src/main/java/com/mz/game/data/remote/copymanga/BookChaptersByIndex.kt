/*
 * Orders CopyMangaChapter items in ascending order of their index field.
 */
package com.mz.game.data.remote.copymanga

class BookChaptersByIndex : Comparator<CopyMangaChapter> {
    override fun compare(left: CopyMangaChapter, right: CopyMangaChapter): Int = compareValues(left.index, right.index)
}
