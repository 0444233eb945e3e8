/*
 * Holds a classification result: a success flag, one category, a category list, or an error.
 */
package com.mz.game.data.remote.dto

data class AiMarketClassifyResponse(
    val success: Boolean = false,
    val category: String = "",
    val categories: List<String> = emptyList(),
    val error: String? = null
)
