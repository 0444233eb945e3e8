/*
 * A click handler that launches a coroutine to fetch the full market draft by id and writes it
 * into the shared detail state, so detail ends up holding either the fetched draft or the list
 * entry.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.feature.assistant.AssistantChatSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenDraftDetailAction(
    private val scope: CoroutineScope,
    private val session: AssistantChatSession,
    private val draft: AiMarketDraftDto,
    private val detail: MutableState<AiMarketDraftDto?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The request runs in the given scope, so if that scope is cancelled first, detail is
            // never updated.
            val result = session.repository.getMarketDraft(draft.id)
            result.onSuccess { detail.value = it }
            // Fall back to the list entry when the detail request fails.
            if (result.isFailure) detail.value = draft
        }
    }
}
