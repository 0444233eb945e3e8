package com.mz.game.data.remote.dto

data class AiPromptTagListResponse(
    val success: Boolean = false,
    val tags: List<AiPromptTagDto> = emptyList(),
    val error: String? = null
)
