package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 评论回复列表响应
 */
data class SoftwareCommentRepliesResponse(
    val success: Boolean = false,
    val data: ReplyListDataDto? = null,
    val total: Int? = null,
    @SerializedName("hasMore") val hasMore: Boolean? = null,
    val error: String? = null
)
