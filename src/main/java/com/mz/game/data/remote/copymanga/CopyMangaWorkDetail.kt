/*
 * Data class holding a work's text fields, group path word and chapter list.
 */
package com.mz.game.data.remote.copymanga

data class CopyMangaWorkDetail(
    val pathWord: String,
    val title: String,
    val coverUrl: String,
    val author: String,
    val brief: String,
    /** 状态文案 */
    val status: String,
    val groupPathWord: String,
    val chapters: List<CopyMangaChapter>,
)
