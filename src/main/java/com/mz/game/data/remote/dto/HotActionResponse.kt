package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 帖子操作通用响应
 */
data class HotActionResponse(
    val success: Boolean = false,
    val id: String? = null,
    val status: String? = null,
    val message: String? = null,
    val liked: Boolean = false,
    @SerializedName("likeCount")
    val likeCount: Int = 0,
    val pinned: Boolean = false,
    val error: String? = null,
)
