/*
 * Carries a character id, summary and category, plus an optional id.
 */
package com.mz.game.data.remote.dto

data class AiMarketPublishRequest(
    val id: String? = null,
    val characterId: String = "",
    val summary: String = "",
    val category: String = ""
)
