/*
 * Carries one post decoded from JSON by Gson, nesting an author, an optional software record and
 * topic, and lists of images and files.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin also emits a no-argument constructor, so fields
 * missing from the JSON keep these defaults.
 */
data class HotPostDto(
    val id: String = "",
    val type: String = "chat",
    @SerializedName("typeLabel") val typeLabel: String = "闲聊",
    val title: String = "",
    val content: String = "",
    val author: HotPostAuthorDto = HotPostAuthorDto(),
    val software: HotPostSoftwareDto? = null,
    val topic: HotTopicDto? = null,
    val images: List<HotPostImageDto> = emptyList(),
    val files: List<HotPostFileDto> = emptyList(),
    @SerializedName("likeCount") val likeCount: Int = 0,
    @SerializedName("replyCount") val replyCount: Int = 0,
    val liked: Boolean = false,
    val pinned: Boolean = false,
    @SerializedName("createdAt") val createdAt: Long = 0,
    @SerializedName("updatedAt") val updatedAt: Long = 0
)
