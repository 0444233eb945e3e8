package com.mz.game.data.remote.dto

/**
 * A null id creates a tag. priority orders tags of one character (higher first).
 */
data class AiPromptTagUpsertRequest(
    val id: String? = null,
    val name: String,
    val description: String? = null,
    val promptContent: String,
    val tagType: String = "CUSTOM",
    val priority: Int = 0,
    val color: String? = null
)
