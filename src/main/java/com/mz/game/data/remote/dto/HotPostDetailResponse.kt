package com.mz.game.data.remote.dto

/**
 * 帖子详情
 */
data class HotPostDetailResponse(
    val success: Boolean = false,
    val post: HotPostDto? = null,
    val error: String? = null,
)
