/*
 * List of conversation summaries with a success flag; the defaults give an empty, unsuccessful
 * response.
 */
package com.mz.game.data.remote.dto

data class AiConversationListResponse(
    val success: Boolean = false,
    val conversations: List<AiConversationSummaryDto> = emptyList(),
    val error: String? = null,
)
