package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 统一 HTTP 错误体。
 */
data class ApiErrorResponse(
    val success: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val code: String? = null,
    val reason: String? = null,
    val unban_at: String? = null,
    @SerializedName("retryAfterSec") val retryAfterSec: Int? = null
)
