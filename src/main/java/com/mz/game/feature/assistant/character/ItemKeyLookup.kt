/*
 * Maps a list index to the key computed for the character at that index.
 */
package com.mz.game.feature.assistant.character

import com.mz.game.data.remote.dto.AiCharacterDto

internal class ItemKeyLookup(
    private val key: (AiCharacterDto) -> Any,
    private val items: List<AiCharacterDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
