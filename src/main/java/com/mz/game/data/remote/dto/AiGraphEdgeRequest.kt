/*
 * Edge fields without an id, with relation defaulting to related.
 */
package com.mz.game.data.remote.dto

data class AiGraphEdgeRequest(
    val fromId: String = "",
    val toId: String = "",
    val relation: String = "related"
)
