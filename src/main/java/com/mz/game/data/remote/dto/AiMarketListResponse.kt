/*
 * Holds a list of cards, category names, a more-results flag and optional error text.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Gson fills hasMore from either the "hasMore" or the "has_more" key.
 */
data class AiMarketListResponse(
    val success: Boolean = false,
    val cards: List<AiMarketCardDto> = emptyList(),
    @SerializedName(value = "hasMore", alternate = ["has_more"])
    val hasMore: Boolean = false,
    val categories: List<String> = emptyList(),
    val error: String? = null
)
