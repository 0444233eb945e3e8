/*
 * One reply under a resource review; only id and content are non-null.
 */
package com.mz.game.data.remote.dto

data class ExternalResourceReviewReplyDto(
    val id: Long = 0,
    val userNickname: String? = null,
    val userAvatar: String? = null,
    val content: String = "",
    val replyToNickname: String? = null,
    val createdAt: String? = null,
)
