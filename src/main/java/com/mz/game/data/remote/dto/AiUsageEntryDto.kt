/*
 * Records one AI call: its model, input, cached and output token counts, charged amount and
 * creation time, with peak and estimated flags.
 */
package com.mz.game.data.remote.dto

data class AiUsageEntryDto(
    val model: String = "",
    val peak: Boolean = false,
    val inputTokens: Int = 0,
    val cachedTokens: Int = 0,
    val outputTokens: Int = 0,
    val charged: Double = 0.0,
    val estimated: Boolean = false,
    val createdAt: Long = 0L
)
