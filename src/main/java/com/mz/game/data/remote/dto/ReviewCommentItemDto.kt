/*
 * Describes one comment in a review list as read by Gson; only id is required, and every other
 * field may be absent and stay null.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName key matches its property name, so renaming a property keeps the JSON key
 * unchanged.
 */
data class ReviewCommentItemDto(
    val id: String,
    @SerializedName("submissionId")
    val submissionId: String? = null,
    @SerializedName("submissionTitle")
    val submissionTitle: String? = null,
    @SerializedName("sourceType")
    val sourceType: String? = null,
    val content: String? = null,
    val status: String? = null,
    @SerializedName("likeCount")
    val likeCount: Int? = null,
    @SerializedName("rejectReason")
    val rejectReason: String? = null,
    @SerializedName("createdAt")
    val createdAt: Long? = null,
    val user: ReviewUserDto? = null,
)
