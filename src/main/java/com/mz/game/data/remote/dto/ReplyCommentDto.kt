package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 回复评论
 */
data class ReplyCommentDto(
    val id: String,
    val content: String,
    val comdate: String = "",
    val nickname: String = "",
    val username: String = "",
    @SerializedName("userId") val userId: String = "",
    val usertx: String = "",
    @SerializedName("zan_count") val zanCount: Int = 0,
    @SerializedName("is_zaned") val isZaned: Boolean = false,
    @SerializedName("reply_to") val replyTo: String = "",
    @SerializedName("replyto_nickname") val replyToNickname: String = "",
    @SerializedName("has_rated") val hasRated: Boolean = false,
    @SerializedName("is_member") val isMember: Boolean = false,
    val title: List<CommentTitleDto> = emptyList()
)
