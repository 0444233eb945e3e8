/*
 * Holds the values a successful member card redemption reports back to its caller.
 */
package com.mz.game.data.repository

data class MemberRedeemResult(
    val message: String,
    val memberExpiresAt: Long,
    val permanent: Boolean,
    val durationDays: Int,
    val creditAdded: Double? = null,
    val creditBalance: Double? = null
)
