package com.mz.game.feature.assistant

import com.mz.game.data.remote.dto.AiCharacterDto

internal fun AiCharacterDto.combinedPrompt(): String = buildString {
    if (persona.isNotBlank()) append(persona.trim()).append('\n')
    tags.forEach { tag ->
        if (tag.promptContent.isNotBlank()) {
            // Each tag prompt follows earlier text after a blank line. The first piece gets no
            // leading newline.
            if (isNotEmpty()) append('\n')
            append(tag.promptContent.trim())
        }
    }
}.trim()
