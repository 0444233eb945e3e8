/*
 * Holds one software submission from a review listing as parsed by Gson: category, tags, icon and
 * previews given both as storage keys and as URLs, file, uploader, platform and orientation each
 * with a display label, plus review status and reject reason.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Every field but id is nullable with a null default, so absent keys read as null. Each
 * SerializedName repeats its property name, so JSON keys match the Kotlin names.
 */
data class ReviewSoftwareItemDto(
    val id: String,
    @SerializedName("userId") val userId: String? = null,
    val title: String? = null,
    @SerializedName("categoryId") val categoryId: String? = null,
    @SerializedName("categoryName") val categoryName: String? = null,
    val tags: List<String>? = null,
    @SerializedName("iconKey") val iconKey: String? = null,
    @SerializedName("iconUrl") val iconUrl: String? = null,
    @SerializedName("previewImageKeys") val previewImageKeys: List<String>? = null,
    @SerializedName("previewUrls") val previewUrls: List<String>? = null,
    @SerializedName("fileId") val fileId: String? = null,
    val file: ReviewSoftwareFileDto? = null,
    val description: String? = null,
    @SerializedName("uploaderBio") val uploaderBio: String? = null,
    val uploader: ReviewUserDto? = null,
    val platform: String? = null,
    @SerializedName("platformLabel") val platformLabel: String? = null,
    @SerializedName("contentOrientation") val contentOrientation: String? = null,
    @SerializedName("contentOrientationLabel") val contentOrientationLabel: String? = null,
    val status: String? = null,
    @SerializedName("rejectReason") val rejectReason: String? = null,
    @SerializedName("createdAt") val createdAt: Long? = null,
    @SerializedName("updatedAt") val updatedAt: Long? = null
)
