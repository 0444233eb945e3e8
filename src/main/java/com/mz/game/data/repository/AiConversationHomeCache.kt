/*
 * Holds the latest AI conversation and character lists in memory for the home screen. Each write
 * replaces a whole list, and @Volatile makes each replacement visible to other threads without
 * locking.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiConversationSummaryDto

/** Process-lifetime home list cache for AI conversations (not persisted). */
object AiConversationHomeCache {
    @Volatile
    var conversations: List<AiConversationSummaryDto> = emptyList()
        private set

    @Volatile
    var characters: List<AiCharacterDto> = emptyList()
        private set

    fun put(conversations: List<AiConversationSummaryDto>) {
        this.conversations = conversations
    }

    fun putCharacters(characters: List<AiCharacterDto>) {
        this.characters = characters
    }
}
