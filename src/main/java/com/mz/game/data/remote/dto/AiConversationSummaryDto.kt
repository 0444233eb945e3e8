/*
 * Summary of one conversation; fields default to empty strings and zero timestamps.
 */
package com.mz.game.data.remote.dto

data class AiConversationSummaryDto(
    val id: String = "",
    val title: String = "",
    val characterId: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)
