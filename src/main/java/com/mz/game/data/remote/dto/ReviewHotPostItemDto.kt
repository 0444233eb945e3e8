/*
 * Holds one post from a paged post list as Gson decodes it, with nested software, topic, user,
 * image and file objects.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only id has no default; every other field may arrive absent, so counts, createdAt and the image
 * and file lists need null checks before use.
 */
data class ReviewHotPostItemDto(
    val id: String,
    val type: String? = null,
    @SerializedName("typeLabel") val typeLabel: String? = null,
    val title: String? = null,
    val content: String? = null,
    val status: String? = null,
    @SerializedName("likeCount") val likeCount: Int? = null,
    @SerializedName("replyCount") val replyCount: Int? = null,
    @SerializedName("rejectReason") val rejectReason: String? = null,
    @SerializedName("createdAt") val createdAt: Long? = null,
    val software: ReviewHotSoftwareDto? = null,
    val topic: ReviewHotTopicDto? = null,
    val user: ReviewUserDto? = null,
    val images: List<ReviewImageDto>? = null,
    val files: List<ReviewHotFileDto>? = null
)
