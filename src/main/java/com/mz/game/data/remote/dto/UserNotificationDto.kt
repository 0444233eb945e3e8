/*
 * Carries one user notification, with JSON fields mapped by Gson; the nullable ids point at the
 * software, comment, parent comment, post, reply or acting user it concerns.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only id, type, title and body lack defaults, so Kotlin callers must pass them; the other fields
 * default to null, an empty string, false or 0L.
 */
data class UserNotificationDto(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    @SerializedName("softwareId")
    val softwareId: String? = null,
    @SerializedName("softwareName")
    val softwareName: String = "",
    @SerializedName("commentId")
    val commentId: String? = null,
    @SerializedName("parentCommentId")
    val parentCommentId: String? = null,
    @SerializedName("postId")
    val postId: String? = null,
    @SerializedName("replyId")
    val replyId: String? = null,
    @SerializedName("actorUserId")
    val actorUserId: String? = null,
    @SerializedName("actorNickname")
    val actorNickname: String = "",
    val read: Boolean = false,
    @SerializedName("createdAt")
    val createdAt: Long = 0L
)
