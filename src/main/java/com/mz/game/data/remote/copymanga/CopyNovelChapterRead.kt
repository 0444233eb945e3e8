package com.mz.game.data.remote.copymanga

/**
 * 轻小说正文：段落列表。
 */
data class CopyNovelChapterRead(
    val chapterTitle: String,
    val paragraphs: List<String>,
)
