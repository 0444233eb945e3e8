/*
 * Holds one page of favorited software items, mapped from JSON by Gson.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The response has both page-based fields (page, totalPages) and offset-based fields (offset,
 * limit). Every field except success is nullable, so callers must handle any of them being absent.
 */
data class SoftwareFavoritesListResponse(
    val success: Boolean = false,
    val items: List<SoftwareListItemDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore")
    val hasMore: Boolean? = null,
    val page: Int? = null,
    @SerializedName("totalPages")
    val totalPages: Int? = null,
    val offset: Int? = null,
    val limit: Int? = null,
    val error: String? = null
)
