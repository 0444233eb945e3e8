/*
 * Carries one user's identity, profile text, image URLs, roles and membership as Gson maps them
 * from a JSON user object.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The admin, reviewer and member flags come as nullable Ints under snake_case keys, so callers
 * must compare their values rather than read them as booleans.
 */
data class UserDto(
    val id: String,
    val username: String,
    val email: String,
    val nickname: String? = null,
    val bio: String? = null,
    @SerializedName("avatarUrl")
    val avatarUrl: String? = null,
    @SerializedName("backgroundUrl")
    val backgroundUrl: String? = null,
    // 权限字段和会员字段
    @SerializedName("is_admin")
    val isAdmin: Int? = null,
    @SerializedName("is_reviewer")
    val isReviewer: Int? = null,
    @SerializedName("is_member")
    val isMember: Int? = null,
    @SerializedName("member_expires_at")
    val memberExpiresAt: Long? = null
)
