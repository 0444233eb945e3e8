/*
 * Describes one AI character with its persona, greeting, avatar and attached prompt tags; every
 * field has a default, so a no-argument constructor exists.
 */
package com.mz.game.data.remote.dto

data class AiCharacterDto(
    val id: String = "",
    val name: String = "",
    val persona: String = "",
    val greeting: String = "",
    val avatarUrl: String = "",
    val isActive: Boolean = false,
    val replacePrompt: Boolean = true,
    val tags: List<AiPromptTagDto> = emptyList(),
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
