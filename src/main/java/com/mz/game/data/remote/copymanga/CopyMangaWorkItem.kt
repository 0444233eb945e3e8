package com.mz.game.data.remote.copymanga

/**
 * 列表中的一条漫画摘要。
 */
data class CopyMangaWorkItem(
    val pathWord: String,
    val title: String,
    val coverUrl: String,
    val author: String,
    /** 默认为空 */
    val updatedAt: String = "",
)
