package com.mz.game.data.remote.dto

import com.google.gson.JsonArray

/**
 * Saves a whole conversation: messages is the chat transcript as the runtime keeps it.
 */
data class AiSaveConversationRequest(
    val title: String?,
    val characterId: String,
    val messages: JsonArray
)
