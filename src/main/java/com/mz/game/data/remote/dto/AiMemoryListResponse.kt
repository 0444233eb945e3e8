package com.mz.game.data.remote.dto

data class AiMemoryListResponse(
    val success: Boolean = false,
    val nodes: List<AiMemoryNodeDto> = emptyList(),
    val error: String? = null
)
