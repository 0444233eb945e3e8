/*
 * Holds one reply as read from JSON, with defaults so that absent fields give empty strings, empty
 * lists, zero counts and false flags.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class HotReplyDto(
    val id: String = "",
    @SerializedName("postId") val postId: String = "",
    @SerializedName("parentId") val parentId: String? = null,
    val content: String = "",
    val images: List<HotPostImageDto> = emptyList(),
    val author: HotPostAuthorDto = HotPostAuthorDto(),
    @SerializedName("replyToUserId") val replyToUserId: String? = null,
    @SerializedName("replyToNickname") val replyToNickname: String = "",
    @SerializedName("likeCount") val likeCount: Int = 0,
    val liked: Boolean = false,
    val pinned: Boolean = false,
    @SerializedName("createdAt") val createdAt: Long = 0L
)
