package com.mz.game.data.remote.dto

/**
 * A prompt tag from the tag library; tagType falls back to "CUSTOM" like the market tags.
 */
data class AiPromptTagDto(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val promptContent: String = "",
    val tagType: String = "CUSTOM"
)
