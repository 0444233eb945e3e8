/*
 * Gson-mapped page of software submission results: the items list plus paging fields (page,
 * totalPages, offset, limit, hasMore, total) and an error string beside the success flag.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class SoftwareSubmissionsListResponse(
    val success: Boolean = false,
    val items: List<SoftwareDetailDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore") val hasMore: Boolean? = null,
    val page: Int? = null,
    @SerializedName("totalPages") val totalPages: Int? = null,
    val offset: Int? = null,
    val limit: Int? = null,
    val error: String? = null,
)
