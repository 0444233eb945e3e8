/*
 * Links a prompt tag to a character draft: it reuses a loaded tag whose content matches after
 * trimming, otherwise creates one, then reloads characters and updates the draft.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AiPromptTagUpsertRequest
import com.mz.game.feature.assistant.AssistantChatSession

internal suspend fun addTagToDraftAction(
    session: AssistantChatSession,
    name: String,
    content: String,
    editing: CharacterDraft,
    draft: MutableState<CharacterDraft?>
) {
    val existing = session.promptTags.firstOrNull { tag ->
        tag.promptContent.trim() == content.trim()
    }
    // A failed upsert yields a null id, so the draft is left unchanged.
    val tagId = existing?.id
        ?: session.repository.upsertTag(
            AiPromptTagUpsertRequest(
                null,
                name,
                null,
                content,
                "FUNCTION",
                5,
                null
            )
        ).getOrNull()
    if (!tagId.isNullOrBlank()) {
        session.reloadCharacters()
        // distinct stops the id appearing twice when the draft already had this tag.
        draft.value = editing.copy(
            tagIds = (editing.tagIds + tagId).distinct()
        )
    }
}
