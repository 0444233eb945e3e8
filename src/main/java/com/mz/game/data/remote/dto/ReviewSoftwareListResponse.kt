/*
 * Wraps one page of review items parsed by Gson, with success flag, total, page, hasMore and error
 * text.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ReviewSoftwareListResponse(
    val success: Boolean = false,
    val items: List<ReviewSoftwareItemDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore") val hasMore: Boolean? = null,
    val page: Int? = null,
    val error: String? = null
)
