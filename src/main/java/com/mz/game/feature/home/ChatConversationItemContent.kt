/*
 * Renders one conversation row of a lazy list: the index picks a conversation from items, and its
 * characterId looks up the character shown beside it in HomeHistoryCard.
 */
package com.mz.game.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiConversationSummaryDto

internal class ChatConversationItemContent(
    private val items: List<AiConversationSummaryDto>,
    private val characterById: Map<String, AiCharacterDto>,
    private val onConversationClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val conversation = items[index]
        // An unknown characterId gives a null character, which is passed on to the card unchanged.
        val character = characterById[conversation.characterId]
        HomeHistoryCard(
            conversation = conversation,
            character = character,
            onClick = { onConversationClick(conversation.id) }
        )
    }
}
