/*
 * Binds a delete callback to one conversation summary; invoking it calls onDelete with that item.
 */
package com.mz.game.feature.assistant.character

private class ConversationDeleteAction(
  private val onDelete: (com.mz.game.data.remote.dto.AiConversationSummaryDto) -> Unit,
  private val item: com.mz.game.data.remote.dto.AiConversationSummaryDto,
) : Function0<Unit> {
  override fun invoke() = onDelete(item)
}
