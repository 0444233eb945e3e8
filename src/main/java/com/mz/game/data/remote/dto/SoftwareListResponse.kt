/*
 * Holds one page of a software list reply, with success and error for the outcome and the count,
 * page and offset fields for paging.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Item and paging fields are nullable, so callers must handle replies that omit them.
 */
data class SoftwareListResponse(
    val success: Boolean = false,
    val items: List<SoftwareListItemDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore") val hasMore: Boolean? = null,
    val page: Int? = null,
    @SerializedName("totalPages") val totalPages: Int? = null,
    val offset: Int? = null,
    val limit: Int? = null,
    val error: String? = null
)
