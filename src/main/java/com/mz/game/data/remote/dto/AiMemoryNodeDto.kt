package com.mz.game.data.remote.dto

/**
 * A cloud memory entry; same shape as a graph node.
 */
data class AiMemoryNodeDto(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val kind: String = "fact",
    val weight: Int = 1,
    val updatedAt: Long = 0L
)
