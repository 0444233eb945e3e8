/*
 * Conversation helpers that run against the session. Create and fetch wrap repository calls and
 * turn failures into null. runOpenConversation fetches a conversation by id on IO and applies it.
 * A blank id returns false, and an id that is already open returns true without fetching.
 * openingConversation is held through fetch and apply and cleared in finally, even on failure.
 */
package com.mz.game.feature.assistant

import com.google.gson.JsonArray
import com.mz.game.data.remote.dto.AiConversationDto
import com.mz.game.data.remote.dto.AiSaveConversationRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AssistantChatSession.createConversationOrNull(
    titleSource: String,
    characterId: String,
    messages: JsonArray,
): AiConversationDto? {
    // The title is cut to the first 24 characters of the source text.
    val dto = AiSaveConversationRequest(
        titleSource.take(24),
        characterId,
        messages,
    )
    return repository.createConversation(dto).getOrNull()
}

internal suspend fun AssistantChatSession.fetchConversationOrNull(id: String): AiConversationDto? =
    repository.getConversation(id).getOrNull()

internal suspend fun AssistantChatSession.runOpenConversation(wantId: String): Boolean {
    val id = wantId.trim()
    if (id.isBlank()) return false
    if (conversationId == id) return true
    openingConversation = true
    try {
        val full = withContext(Dispatchers.IO) { fetchConversationOrNull(id) } ?: return false
        streaming = ""
        thinking = ""
        applyConversation(full)
        return true
    } finally {
        openingConversation = false
    }
}
