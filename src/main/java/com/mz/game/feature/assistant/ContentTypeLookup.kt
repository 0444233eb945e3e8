/*
 * Maps a list index to the content type of the conversation summary at that index.
 */
package com.mz.game.feature.assistant

import com.mz.game.data.remote.dto.AiConversationSummaryDto

internal class ContentTypeLookup(
    private val contentType: (AiConversationSummaryDto) -> Any?,
    private val items: List<AiConversationSummaryDto>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
