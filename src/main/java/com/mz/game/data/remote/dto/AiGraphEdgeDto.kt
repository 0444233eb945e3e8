/*
 * Edge from fromId to toId; every field has a default, with relation defaulting to related.
 */
package com.mz.game.data.remote.dto

data class AiGraphEdgeDto(
    val id: String = "",
    val fromId: String = "",
    val toId: String = "",
    val relation: String = "related"
)
