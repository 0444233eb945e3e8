/*
 * Maps a list index to the key computed for the conversation summary at that index.
 */
package com.mz.game.feature.assistant

import com.mz.game.data.remote.dto.AiConversationSummaryDto

internal class ItemKeyLookup(
    private val key: (AiConversationSummaryDto) -> Any,
    private val items: List<AiConversationSummaryDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
