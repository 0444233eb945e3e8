package com.mz.game.data.remote.dto

import com.google.gson.JsonArray

/**
 * Saves a whole conversation: messages is the chat transcript as the runtime keeps it. Null
 * fields are left out of the JSON (no title, no bound character, no messages yet).
 */
data class AiSaveConversationRequest(
    val title: String? = null,
    val characterId: String? = null,
    val messages: JsonArray? = null
)
