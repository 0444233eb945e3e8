/*
 * Turns the two-argument group callback into a checked-state handler that is fixed to one
 * character.
 */
package com.mz.game.feature.assistant.character

import com.mz.game.data.remote.dto.AiCharacterDto

internal class GroupToggleCallback(
    private val onGroupChange: (AiCharacterDto, Boolean) -> Unit,
    private val item: AiCharacterDto
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onGroupChange(item, checked)
    }
}
