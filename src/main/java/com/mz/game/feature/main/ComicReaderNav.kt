/*
 * Holds a chapter id and title plus a chapter list that defaults to empty.
 */
package com.mz.game.feature.main

import com.mz.game.data.remote.dto.ComicChapterDto

data class ComicReaderNav(
    val chapterId: Long,
    val chapterTitle: String,
    val chapters: List<ComicChapterDto> = emptyList(),
)
