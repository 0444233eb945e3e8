/*
 * Suspends while the repository renames a draft, then updates the shared state. On success,
 * applyDraft receives the returned draft with the list and detail state, and the draft under
 * rename is cleared. On failure, the error text or a fallback is stored.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.feature.assistant.AssistantChatSession

/** 为草稿申请新名称 */
internal suspend fun renameDraftRequest(
    session: AssistantChatSession,
    draft: AiMarketDraftDto,
    input: String,
    drafts: SnapshotStateList<AiMarketDraftDto>,
    detail: MutableState<AiMarketDraftDto?>,
    renaming: MutableState<AiMarketDraftDto?>,
    renameError: MutableState<String?>,
    renameBusy: MutableState<Boolean>,
) {
    session.repository.renameMarketDraft(draft.id, input)
        .onSuccess {
            applyDraft(drafts, detail, it)
            renaming.value = null
        }
        .onFailure { renameError.value = it.message ?: "改名失败" }
    // Runs after both branches, so the busy flag clears whatever the result.
    renameBusy.value = false
}
