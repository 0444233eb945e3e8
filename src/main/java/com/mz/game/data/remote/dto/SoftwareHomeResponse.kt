/*
 * Groups home software lists into pinned, most-liked, top-rated and latest sections.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Each section list is nullable, so an absent section arrives as null rather than as an empty
 * list.
 */
data class SoftwareHomeResponse(
    val success: Boolean = false,
    val pinned: List<SoftwareListItemDto>? = null,
    @SerializedName("mostLiked")
    val mostLiked: List<SoftwareListItemDto>? = null,
    @SerializedName("topRated")
    val topRated: List<SoftwareListItemDto>? = null,
    val latest: List<SoftwareListItemDto>? = null,
    val error: String? = null
)
