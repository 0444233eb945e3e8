/*
 * Carries node and edge lists, each empty when not supplied.
 */
package com.mz.game.data.remote.dto

data class AiGraphBulkRequest(
    val nodes: List<AiGraphBulkNode> = emptyList(),
    val edges: List<AiGraphBulkEdge> = emptyList()
)
