/*
 * Wraps one card result: a success flag, the card or an error.
 */
package com.mz.game.data.remote.dto

data class AiMarketCardResponse(
    val success: Boolean = false,
    val card: AiMarketCardDto? = null,
    val error: String? = null
)
