/*
 * Binds one conversation summary to a publish callback, giving a no-argument action for a single
 * history row.
 */
package com.mz.game.feature.assistant

import com.mz.game.data.remote.dto.AiConversationSummaryDto

private class PublishHistoryItemAction(
    val onPublish: (AiConversationSummaryDto) -> Unit,
    val item: AiConversationSummaryDto,
) : () -> Unit {
    override fun invoke() {
        onPublish(item)
    }
}
