/*
 * Wraps a reply carrying a list of characters, with a nullable error and an empty list by default.
 */
package com.mz.game.data.remote.dto

data class AiCharacterListResponse(
    val success: Boolean = false,
    val characters: List<AiCharacterDto> = emptyList(),
    val error: String? = null
)
