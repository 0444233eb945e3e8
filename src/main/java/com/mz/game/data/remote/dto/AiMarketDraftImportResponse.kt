/*
 * Import result: success flag, optional conversation and character ids, and error text.
 */
package com.mz.game.data.remote.dto

data class AiMarketDraftImportResponse(
    val success: Boolean = false,
    val conversationId: String? = null,
    val characterId: String? = null,
    val error: String? = null
)
