package com.mz.game.data.local

/**
 * 单本小说的阅读进度。
 */
data class CopyNovelReadingProgress(
    val pathWord: String,
    val bookTitle: String,
    val chapterUuid: String,
    val chapterTitle: String,
    /** 分页模式记录页码 */
    val page: Int,
    /** 滚动模式主定位：阅读正文段落下标 */
    val scrollParagraphIndex: Int,
    /** 滚动模式辅助定位：该段落向下偏移的像素量 */
    val scrollOffsetPx: Int = 0,
    val updatedAt: Long
)
