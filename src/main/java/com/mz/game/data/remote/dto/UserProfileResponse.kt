/*
 * Holds a Gson-decoded profile result: the user and their stats, plus the isSelf and isFollowing
 * flags, which both default to false.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UserProfileResponse(
    val success: Boolean = false,
    val user: PublicUserProfileDto? = null,
    val stats: UserProfileStatsDto? = null,
    @SerializedName("isSelf") val isSelf: Boolean = false,
    @SerializedName("isFollowing") val isFollowing: Boolean = false,
    val error: String? = null
)
