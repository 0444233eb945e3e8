/*
 * Binds one conversation summary to the open callback, giving a no-argument action that opens it.
 */
package com.mz.game.feature.assistant.character

import com.mz.game.data.remote.dto.AiConversationSummaryDto

internal class OpenConversationAction(
    private val onOpen: (AiConversationSummaryDto) -> Unit,
    private val item: AiConversationSummaryDto
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
