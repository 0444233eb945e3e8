/*
 * Same fields and defaults as AiGraphBulkNode, including the nullable id.
 */
package com.mz.game.data.remote.dto

data class AiGraphNodeUpsertRequest(
    val id: String? = null,
    val title: String = "",
    val content: String = "",
    val kind: String = "fact"
)
