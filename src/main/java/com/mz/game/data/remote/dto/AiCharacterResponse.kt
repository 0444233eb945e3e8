/*
 * Wraps a reply carrying a single character, which stays null unless one is supplied, plus a
 * nullable error.
 */
package com.mz.game.data.remote.dto

data class AiCharacterResponse(
    val success: Boolean = false,
    val character: AiCharacterDto? = null,
    val error: String? = null
)
