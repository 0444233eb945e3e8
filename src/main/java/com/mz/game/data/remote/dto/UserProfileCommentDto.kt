package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 他人主页「发表过的评论」单条 */
data class UserProfileCommentDto(
    val id: String,
    val content: String,
    val comdate: String = "",
    @SerializedName("userId") val userId: String = "",
    val nickname: String = "",
    val username: String = "",
    val usertx: String = "",
    @SerializedName("zan_count") val zanCount: Int = 0,
    @SerializedName("is_member") val isMember: Boolean = false,
    val software: UserCommentSoftwareDto? = null
)
