/*
 * Binds one character to the publish callback, giving a no-argument action that publishes it.
 */
package com.mz.game.feature.assistant.character

import com.mz.game.data.remote.dto.AiCharacterDto

internal class PublishAction(
    private val onPublish: (AiCharacterDto) -> Unit,
    private val item: AiCharacterDto
) : () -> Unit {
    override fun invoke() {
        onPublish(item)
    }
}
