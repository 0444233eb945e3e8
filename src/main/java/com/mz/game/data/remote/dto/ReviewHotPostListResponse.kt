/*
 * Decodes one page of post items together with paging and error fields.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a response without success decodes as false.
 */
data class ReviewHotPostListResponse(
    val success: Boolean = false,
    val items: List<ReviewHotPostItemDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore") val hasMore: Boolean? = null,
    val page: Int? = null,
    val error: String? = null
)
