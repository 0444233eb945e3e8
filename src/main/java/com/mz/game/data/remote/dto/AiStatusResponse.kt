/*
 * Wraps an optional AiStatusDto with a success flag and an optional error.
 */
package com.mz.game.data.remote.dto

data class AiStatusResponse(
    val success: Boolean = false,
    val ai: AiStatusDto? = null,
    val error: String? = null
)
