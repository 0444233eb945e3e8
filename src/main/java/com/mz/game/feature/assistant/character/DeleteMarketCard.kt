/*
 * Deletes a market card through the session repository, then updates the local list, the detail
 * view or the error text from the result.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.feature.assistant.AssistantChatSession

suspend fun runCharacterMarketRemove(
    session: AssistantChatSession,
    card: AiMarketCardDto,
    cards: SnapshotStateList<AiMarketCardDto>,
    detail: MutableState<AiMarketCardDto?>,
    error: MutableState<String?>,
) {
    session.repository.deleteMarketCard(card.id)
        .onSuccess {
            cards.removeAll { it.id == card.id }
            // Clears detail only when it shows the removed card, so another open card stays.
            if (detail.value?.id == card.id) detail.value = null
        }
        .onFailure { error.value = it.message ?: "下架失败" }
}
