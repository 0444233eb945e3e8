package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.HotPostDto

/** 热帖列表缓存 payload。 */
data class CachedHotPostsPayload(
    val items: List<HotPostDto> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false,
    val page: Int = 1
)
