/*
 * Draft list response: success flag, drafts (empty by default), a hasMore flag and error text.
 */
package com.mz.game.data.remote.dto

data class AiMarketDraftListResponse(
    val success: Boolean = false,
    val drafts: List<AiMarketDraftDto> = emptyList(),
    val hasMore: Boolean = false,
    val error: String? = null
)
