/*
 * Orders comic chapters ascending by their sort value using compareValues.
 */
package com.mz.game.feature.main

import com.mz.game.data.remote.dto.ComicChapterDto

class ChapterSortComparator : Comparator<ComicChapterDto> {
    override fun compare(a: ComicChapterDto, b: ComicChapterDto): Int = compareValues(a.sort, b.sort)
}
