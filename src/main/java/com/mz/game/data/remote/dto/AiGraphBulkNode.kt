/*
 * Node entry for AiGraphBulkRequest; id may be null, and kind defaults to fact.
 */
package com.mz.game.data.remote.dto

data class AiGraphBulkNode(
    val id: String? = null,
    val title: String = "",
    val content: String = "",
    val kind: String = "fact"
)
