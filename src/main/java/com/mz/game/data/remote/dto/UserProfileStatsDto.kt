/*
 * Holds profile counters decoded by Gson; each defaults to zero, so a missing count reads as 0
 * rather than null.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UserProfileStatsDto(
    @SerializedName("softwareCount") val softwareCount: Int = 0,
    @SerializedName("hotPostCount") val hotPostCount: Int = 0,
    @SerializedName("followingCount") val followingCount: Int = 0,
    @SerializedName("followerCount") val followerCount: Int = 0
)
