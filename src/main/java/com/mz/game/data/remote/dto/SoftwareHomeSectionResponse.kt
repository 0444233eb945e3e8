/*
 * Holds the items for one named home section, with a total count and a more-items flag.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Unlike the favorites list, this response has no page or offset fields.
 */
data class SoftwareHomeSectionResponse(
    val success: Boolean = false,
    val section: String? = null,
    val items: List<SoftwareListItemDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore")
    val hasMore: Boolean? = null,
    val error: String? = null
)
