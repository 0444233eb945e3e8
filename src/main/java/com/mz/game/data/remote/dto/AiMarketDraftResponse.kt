/*
 * Wraps a success flag with an optional draft and optional error text.
 */
package com.mz.game.data.remote.dto

data class AiMarketDraftResponse(
    val success: Boolean = false,
    val draft: AiMarketDraftDto? = null,
    val error: String? = null
)
