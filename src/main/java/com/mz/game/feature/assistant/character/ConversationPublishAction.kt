package com.mz.game.feature.assistant.character

/**
 * Binds a publish callback to one conversation summary; invoking it calls onPublish with that
 * item.
 */
private class ConversationPublishAction(
  private val onPublish: (com.mz.game.data.remote.dto.AiConversationSummaryDto) -> Unit,
  private val item: com.mz.game.data.remote.dto.AiConversationSummaryDto,
) : Function0<Unit> {
  override fun invoke() = onPublish(item)
}
