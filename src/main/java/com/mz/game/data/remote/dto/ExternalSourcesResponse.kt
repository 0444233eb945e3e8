/*
 * Carries sources, sort options and hubs, each list nullable, plus a success flag and an error
 * string.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ExternalSourcesResponse(
    val success: Boolean = false,
    val sources: List<ExternalSourceDto>? = null,
    @SerializedName("sortOptions")
    val sortOptions: List<ExternalSortOptionDto>? = null,
    val hubs: List<ExternalHubDto>? = null,
    val error: String? = null,
)
