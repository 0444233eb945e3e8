package com.mz.game.feature.comic

/** 已缓存章节（每套漫画单独 JSON）。 */
data class ComicLocalChapterInfo(
    val id: Long = 0,
    val sort: Int = 0,
    val name: String = "",
    /** 章节目录名，如 `001_33248573_第01话` */
    val folder: String = "",
    val pageCount: Int = 0,
    val complete: Boolean = false,
)
