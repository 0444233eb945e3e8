/*
 * Gson fills this response shape from one page of hot replies, matching the posts response field
 * for field.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class HotRepliesResponse(
    val success: Boolean = false,
    val items: List<HotReplyDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore") val hasMore: Boolean? = null,
    val page: Int? = null,
    val error: String? = null
)
