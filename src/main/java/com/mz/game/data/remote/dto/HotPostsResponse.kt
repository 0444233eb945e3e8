/*
 * Gson fills this response shape from one page of hot posts in JSON.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class HotPostsResponse(
    val success: Boolean = false,
    val items: List<HotPostDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore") val hasMore: Boolean? = null,
    val page: Int? = null,
    val error: String? = null
)
