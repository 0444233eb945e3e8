package com.mz.game.data.remote.dto

/**
 * A null id creates a new memory entry; an existing id updates it.
 */
data class AiMemoryUpsertRequest(
    val id: String? = null,
    val title: String = "",
    val content: String = ""
)
