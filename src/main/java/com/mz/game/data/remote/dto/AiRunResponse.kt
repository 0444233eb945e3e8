package com.mz.game.data.remote.dto

/**
 * text is the model's answer; a missing success key reads as failure.
 */
data class AiRunResponse(
    val success: Boolean = false,
    val text: String = "",
    val error: String? = null
)
