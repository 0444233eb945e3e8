package com.mz.game.data.remote.dto

/**
 * settings is null when the server sends none, even with success true.
 */
data class AiNanoBananaSettingsResponse(
    val success: Boolean = false,
    val settings: AiNanoBananaSettingsDto? = null,
    val error: String? = null
)
