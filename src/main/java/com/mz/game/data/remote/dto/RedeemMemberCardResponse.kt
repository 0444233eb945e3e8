/*
 * Holds the Gson-parsed reply to a member-card redemption, covering success, error details, card,
 * traffic and credit.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so absent JSON keys stay false or null.
 */
data class RedeemMemberCardResponse(
    val success: Boolean = false,
    val message: String? = null,
    val card: MemberCardDto? = null,
    @SerializedName("memberExpiresAt") val memberExpiresAt: Long? = null,
    val traffic: MemberTrafficDto? = null,
    val error: String? = null,
    val code: String? = null,
    val creditAdded: Double? = null,
    val creditBalance: Double? = null
)
