package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Like nickname and bio, id and username declare a default value; isMember reads the snake_case key "is_member".
 */
data class PublicUserProfileDto(
    val id: String = "",
    val username: String = "",
    val nickname: String = "",
    val bio: String = "",
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
    @SerializedName("backgroundUrl") val backgroundUrl: String? = null,
    @SerializedName("is_member") val isMember: Int? = null
)
