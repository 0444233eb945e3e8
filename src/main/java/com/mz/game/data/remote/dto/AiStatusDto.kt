/*
 * Holds AI settings, quota limits, membership and capability flags. Every field has a default, so
 * it can be built with no arguments, and credit is left null until one is given.
 */
package com.mz.game.data.remote.dto

data class AiStatusDto(
    val enabled: Boolean = true,
    val memberOnly: Boolean = false,
    val dailyLimit: Int = 40,
    val memberDailyLimit: Int = 200,
    val model: String = "",
    val systemPrompt: String = "",
    val configured: Boolean = false,
    val remaining: Int = 0,
    val member: Boolean = false,
    val supportsVision: Boolean = false,
    val supportsAudio: Boolean = false,
    val credit: AiCreditDto? = null
)
