/*
 * Result where success defaults to false, both lists default to empty and error stays null unless
 * set.
 */
package com.mz.game.data.remote.dto

data class AiGraphResponse(
    val success: Boolean = false,
    val nodes: List<AiGraphNodeDto> = emptyList(),
    val edges: List<AiGraphEdgeDto> = emptyList(),
    val error: String? = null
)
