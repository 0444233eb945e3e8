/*
 * Answers a content-type request for a list index by looking up the character at that index.
 */
package com.mz.game.feature.assistant.character

import com.mz.game.data.remote.dto.AiCharacterDto

internal class ItemContentTypeLookup(
    private val contentType: (AiCharacterDto) -> Any?,
    private val items: List<AiCharacterDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
