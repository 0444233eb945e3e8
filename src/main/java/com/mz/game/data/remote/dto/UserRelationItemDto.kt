package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Like nickname and bio, id and username declare a default value.
 */
data class UserRelationItemDto(
    val id: String = "",
    val username: String = "",
    val nickname: String = "",
    val bio: String = "",
    @SerializedName("avatarUrl") val avatarUrl: String? = null
)
