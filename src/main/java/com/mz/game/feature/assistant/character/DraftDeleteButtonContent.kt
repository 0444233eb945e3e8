/*
 * Shows the take-down button for one market draft as a composable function object. A click first
 * clears the shared removing state, then launches a remote delete in the given scope. The result
 * either updates the shared draft list or sets the error state.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.feature.assistant.AssistantChatSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DraftDeleteButtonContent(
    private val scope: CoroutineScope,
    private val session: AssistantChatSession,
    private val draft: AiMarketDraftDto,
    private val removing: MutableState<AiMarketDraftDto?>,
    private val drafts: SnapshotStateList<AiMarketDraftDto>,
    private val errorState: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on scope, session and draft, so recompositions reuse one click handler until one
        // of them changes.
        val onClick: () -> Unit = remember(scope, session, draft) {
            // Closes the confirmation dialog, then deletes the draft remotely
            {
                removing.value = null
                scope.launch {
                    // On success, every list entry with this draft's id is removed. On failure,
                    // errorState gets the exception message, or a fixed fallback text when the
                    // message is null.
                    session.repository.deleteMarketDraft(draft.id)
                        .onSuccess { drafts.removeAll { item -> item.id == draft.id } }
                        .onFailure { errorState.value = it.message ?: "下架失败" }
                }
            }
        }
        TextButton(onClick) { Text("下架") }
    }
}
