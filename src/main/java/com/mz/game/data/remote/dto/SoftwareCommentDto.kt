package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 留言评论
 */
data class SoftwareCommentDto(
    val id: String,
    val content: String,
    val comdate: String = "",
    val nickname: String = "",
    val username: String = "",
    @SerializedName("userId") val userId: String = "",
    val usertx: String = "",
    @SerializedName("zan_count") val zanCount: Int = 0,
    @SerializedName("is_zaned") val isZaned: Boolean = false,
    @SerializedName("replynum") val replyNum: Int = 0,
    @SerializedName("has_rated") val hasRated: Boolean = false,
    /** 是否置顶 */
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    /** true 表示评论者为会员 */
    @SerializedName("is_member") val isMember: Boolean = false,
    val title: List<CommentTitleDto> = emptyList(),
    val status: String = "approved",
    @SerializedName("parentId") val parentId: String? = null
)
