/*
 * Deletes a conversation through the repository, has the session clear any state tied to that id,
 * then reloads the conversation list.
 */
package com.mz.game.feature.assistant.character

import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.feature.assistant.AssistantChatSession

suspend fun deleteConversationAction(
    session: AssistantChatSession,
    item: AiConversationSummaryDto
) {
    session.repository.deleteConversation(item.id)
    session.clearIfConversation(item.id)
    session.reloadConversations()
}
