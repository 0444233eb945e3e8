/*
 * Holds one page of review comments, with paging data in total, hasMore and page, all nullable.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ReviewCommentListResponse(
    val success: Boolean = false,
    val items: List<ReviewCommentItemDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore")
    val hasMore: Boolean? = null,
    val page: Int? = null,
    val error: String? = null,
)
