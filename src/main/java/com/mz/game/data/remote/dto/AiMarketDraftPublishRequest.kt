/*
 * Holds an optional id plus a conversation id, title and summary, each defaulting to empty.
 */
package com.mz.game.data.remote.dto

data class AiMarketDraftPublishRequest(
    val id: String? = null,
    val conversationId: String = "",
    val title: String = "",
    val summary: String = ""
)
