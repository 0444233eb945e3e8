package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 用户简要信息 */
data class ReviewUserDto(
    val id: String? = null,
    val username: String? = null,
    val nickname: String? = null,
    @SerializedName("avatarUrl") val avatarUrl: String? = null
)
