/*
 * Holds one page of a user's profile comments decoded by Gson; items and paging fields stay null
 * when the JSON omits them.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UserProfileCommentsResponse(
    val success: Boolean = false,
    val items: List<UserProfileCommentDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore") val hasMore: Boolean? = null,
    val page: Int? = null,
    @SerializedName("totalPages") val totalPages: Int? = null,
    val error: String? = null
)
