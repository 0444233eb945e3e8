package com.mz.game.data.remote.copymanga

/**
 * 分页漫画列表。
 */
data class CopyMangaWorksPage(
    val items: List<CopyMangaWorkItem>,
    val offset: Int,
    val hasMore: Boolean,
)
