package com.mz.game.feature.comic

/** 每套漫画独立的缓存描述文件 `info.json`。 */
data class ComicLocalInfo(
    val workId: Long = 0,
    val title: String = "",
    val author: String = "",
    val coverUrl: String = "",
    val chapters: List<ComicLocalChapterInfo> = emptyList(),
    val complete: Boolean = false,
    val updatedAt: Long = 0,
)
