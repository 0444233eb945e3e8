/*
 * Holds the full detail record of one software item as read from JSON by Gson, with nested
 * SoftwareFileRefDto and SoftwareUploaderDto objects for the file and uploader parts. Each
 * @SerializedName value is the same as its property name, so JSON keys match the Kotlin names one
 * to one. Lists, nested objects and userRating are nullable, while scalar fields have defaults for
 * Kotlin callers that leave them out.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The platform and content-orientation fields each pair a code with a display label, and each pair
 * has a fixed default, such as "pc" with its label.
 */
data class SoftwareDetailDto(
    val id: String,
    val title: String,
    @SerializedName("categoryId") val categoryId: String,
    @SerializedName("categoryName") val categoryName: String,
    val tags: List<String>? = null,
    @SerializedName("iconUrl") val iconUrl: String,
    @SerializedName("iconKey") val iconKey: String = "",
    @SerializedName("previewUrls") val previewUrls: List<String>? = null,
    @SerializedName("previewImageKeys") val previewImageKeys: List<String>? = null,
    @SerializedName("fileId") val fileId: String,
    val file: SoftwareFileRefDto? = null,
    val description: String = "",
    @SerializedName("uploaderBio") val uploaderBio: String = "",
    val uploader: SoftwareUploaderDto? = null,
    @SerializedName("downloadCount") val downloadCount: Int = 0,
    val status: String = "",
    @SerializedName("rejectReason") val rejectReason: String = "",
    @SerializedName("publishDate") val publishDate: String = "",
    @SerializedName("avgRating") val avgRating: Float = 0f,
    @SerializedName("ratingCount") val ratingCount: Int = 0,
    @SerializedName("starDistribution") val starDistribution: List<Int>? = null,
    @SerializedName("userRating") val userRating: Int? = null,
    @SerializedName("isOverride") val isOverride: Boolean = false,
    val platform: String = "pc",
    @SerializedName("platformLabel") val platformLabel: String = "PC游戏",
    @SerializedName("contentOrientation") val contentOrientation: String = "adult",
    @SerializedName("contentOrientationLabel") val contentOrientationLabel: String = "成人级",
)
