package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 软件评论列表接口响应
 */
data class SoftwareCommentsResponse(
    val success: Boolean = false,
    val data: CommentListDataDto? = null,
    val total: Int? = null,
    @SerializedName("hasMore") val hasMore: Boolean? = null,
    val page: Int? = null,
    val type: String? = null,
    @SerializedName("commentConfig") val commentConfig: CommentConfigDto? = null,
    val error: String? = null
)
