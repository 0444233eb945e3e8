package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 用户文件列表响应 DTO
 */
data class UserFilesResponse(
    val success: Boolean = false,
    val files: List<UserFileDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore")
    val hasMore: Boolean? = null,
    val error: String? = null
)
