/*
 * Comment settings parsed by Gson; absent keys default to enabled, no review, 500 characters and 3
 * per minute.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CommentConfigDto(
    val enabled: Boolean = true,
    @SerializedName("requireReview") val requireReview: Boolean = false,
    @SerializedName("maxLength") val maxLength: Int = 500,
    @SerializedName("rateLimitPerMinute") val rateLimitPerMinute: Int = 3,
)
