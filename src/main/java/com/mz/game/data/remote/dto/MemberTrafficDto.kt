/*
 * Reports membership state and a byte traffic quota; each @SerializedName pins the JSON key to the
 * property name, and every property defaults to false or zero.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class MemberTrafficDto(
    @SerializedName("isMember")
    val isMember: Boolean = false,
    @SerializedName("memberExpiresAt")
    val memberExpiresAt: Long = 0L,
    @SerializedName("quotaBytes")
    val quotaBytes: Long = 0L,
    @SerializedName("usedBytes")
    val usedBytes: Long = 0L,
    @SerializedName("remainingBytes")
    val remainingBytes: Long = 0L
)
