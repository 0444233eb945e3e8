package com.mz.game.data.remote.dto

/**
 * 벌크 그래프 엣지. relation 기본값은 "related".
 */
data class AiGraphBulkEdge(
    val from: String = "",
    val to: String = "",
    val relation: String = "related",
)
