/*
 * Holds one review of a resource: author details, score, text, like and reply counts, the liked
 * and isMine flags, and optional preview replies.
 */
package com.mz.game.data.remote.dto

data class ExternalResourceReviewDto(
    val id: Long = 0,
    val resourceId: Long = 0,
    val userId: Long = 0,
    val userName: String? = null,
    val userNickname: String? = null,
    val userAvatar: String? = null,
    val score: Int = 0,
    val content: String = "",
    val likeCount: Int = 0,
    val replyCount: Int = 0,
    val liked: Boolean = false,
    val isMine: Boolean = false,
    val createdAt: String? = null,
    val previewReplies: List<ExternalResourceReviewReplyDto>? = null,
)
