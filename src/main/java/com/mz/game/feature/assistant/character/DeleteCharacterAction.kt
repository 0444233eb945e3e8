/*
 * Deletes a character through the repository, then reloads the session's characters so the list
 * reflects the removal.
 */
package com.mz.game.feature.assistant.character

import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.feature.assistant.AssistantChatSession

suspend fun deleteCharacterAction(
    session: AssistantChatSession,
    item: AiCharacterDto
) {
    session.repository.deleteCharacter(item.id)
    session.reloadCharacters()
}
