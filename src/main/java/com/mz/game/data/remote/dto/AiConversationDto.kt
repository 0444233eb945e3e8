/*
 * Holds one conversation tied to a character by characterId, keeping its messages as a raw Gson
 * JsonArray rather than typed objects.
 */
package com.mz.game.data.remote.dto

import com.google.gson.JsonArray

data class AiConversationDto(
    val id: String = "",
    val title: String = "",
    val messages: JsonArray = JsonArray(),
    val characterId: String = "",
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
