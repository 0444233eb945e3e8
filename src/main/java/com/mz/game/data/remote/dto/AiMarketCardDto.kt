/*
 * Carries one market card as plain data: its text, images, tags, author, import count and access
 * flags.
 */
package com.mz.game.data.remote.dto

/**
 * Every property has a default, so a card built with any field left out gets empty text, zero or
 * false there.
 */
data class AiMarketCardDto(
    val id: String = "",
    val name: String = "",
    val summary: String = "",
    val persona: String = "",
    val greeting: String = "",
    val avatarUrl: String = "",
    val previewUrl: String = "",
    val tags: List<AiMarketTagDto> = emptyList(),
    val category: String = "",
    val authorId: String = "",
    val authorName: String = "",
    val authorAvatarUrl: String = "",
    val imports: Int = 0,
    val mine: Boolean = false,
    val canEdit: Boolean = false,
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
