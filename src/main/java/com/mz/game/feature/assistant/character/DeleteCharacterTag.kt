/*
 * Deletes a tag through the repository, reloads characters, then removes the tag's id from the
 * current draft; a null draft stays null.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState

import com.mz.game.data.remote.dto.AiPromptTagDto
import com.mz.game.feature.assistant.AssistantChatSession

internal suspend fun deleteCharacterTag(
    session: AssistantChatSession,
    item: AiPromptTagDto,
    draftState: MutableState<CharacterDraft?>,
) {
    session.repository.deleteTag(item.id)
    session.reloadCharacters()
    draftState.value = draftState.value?.copy(tagIds = draftState.value?.tagIds.orEmpty().minus(item.id))
}
