package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 用户关注/取消关注响应
 */
data class UserFollowResponse(
    val success: Boolean = false,
    val message: String? = null,
    @SerializedName("isFollowing")
    val isFollowing: Boolean = false,
    val stats: UserProfileStatsDto? = null,
    val error: String? = null
)
