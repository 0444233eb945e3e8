/*
 * Mirrors CopyMangaWorkDetail without status, and reuses CopyMangaChapter for its chapter list.
 */
package com.mz.game.data.remote.copymanga

data class CopyNovelWorkDetail(
    val pathWord: String,
    val title: String,
    val coverUrl: String,
    val author: String,
    val brief: String,
    val groupPathWord: String,
    val chapters: List<CopyMangaChapter>,
)
