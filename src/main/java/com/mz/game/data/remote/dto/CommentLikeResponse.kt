/*
 * Wraps an optional nested data object next to the top-level liked and likeCount fields, which
 * default to false and zero.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CommentLikeResponse(
    val success: Boolean = false,
    val data: CommentLikeDataDto? = null,
    val liked: Boolean = false,
    @SerializedName("likeCount") val likeCount: Int = 0,
    val error: String? = null,
)
