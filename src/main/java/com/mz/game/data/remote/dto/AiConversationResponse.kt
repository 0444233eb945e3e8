/*
 * Result for one conversation: conversation stays null and success stays false unless the payload
 * sets them.
 */
package com.mz.game.data.remote.dto

data class AiConversationResponse(
    val success: Boolean = false,
    val conversation: AiConversationDto? = null,
    val error: String? = null,
)
