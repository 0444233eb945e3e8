/*
 * Describes a member card by code, status, duration in days and a permanent flag; every field has
 * a non-null default.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class MemberCardDto(
    val id: String = "",
    val code: String = "",
    @SerializedName("durationDays")
    val durationDays: Int = 0,
    val permanent: Boolean = false,
    val status: String = ""
)
