/*
 * Holds a Gson-decoded page of UserRelationItemDto entries, shaped like the comments response,
 * with absent items and paging fields left null.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UserRelationListResponse(
    val success: Boolean = false,
    val items: List<UserRelationItemDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore") val hasMore: Boolean? = null,
    val page: Int? = null,
    @SerializedName("totalPages") val totalPages: Int? = null,
    val error: String? = null
)
