/*
 * Orders CopyMangaChapter items ascending by index, for sorting comic chapter lists.
 */
package com.mz.game.data.remote.copymanga

class ComicChaptersByIndex : Comparator<CopyMangaChapter> {
    override fun compare(left: CopyMangaChapter, right: CopyMangaChapter): Int = compareValues(left.index, right.index)
}
