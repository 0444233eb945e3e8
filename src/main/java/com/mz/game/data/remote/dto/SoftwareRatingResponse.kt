package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 应用评分响应
 */
data class SoftwareRatingResponse(
    val success: Boolean = false,
    val message: String? = null,
    @SerializedName("avgRating") val avgRating: Float = 0f,
    @SerializedName("ratingCount") val ratingCount: Int = 0,
    @SerializedName("starDistribution") val starDistribution: List<Int>? = null,
    @SerializedName("userRating") val userRating: Int? = null, // 当前用户的评分
    @SerializedName("isOverride") val isOverride: Boolean = false,
    val error: String? = null
)
