/*
 * Credit state with its balance parts, total spent, a tier that defaults to "user", and a reset
 * time.
 */
package com.mz.game.data.remote.dto

data class AiCreditDto(
    val unlimited: Boolean = false,
    val balance: Double = 0.0,
    val grant: Double = 0.0,
    val topup: Double = 0.0,
    val spentTotal: Double = 0.0,
    val tier: String = "user",
    val resetAt: Long = 0L,
)
