/*
 * Credit policy values; markup defaults to 2.0 and singleCap to 0.0.
 */
package com.mz.game.data.remote.dto

data class AiCreditPolicyDto(
    val markup: Double = 2.0,
    val userMonth: Double = 3.0,
    val memberWeek: Double = 8.0,
    val singleCap: Double = 0.0,
)
