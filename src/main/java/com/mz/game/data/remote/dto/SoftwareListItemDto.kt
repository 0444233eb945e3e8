/*
 * Describes one software entry from a list response, with each JSON key taken by Gson under the
 * same name as its property.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only id, title, categoryId, categoryName and iconUrl lack defaults; when built in Kotlin, the
 * other fields fall back to null, zero, empty text, or the "pc" platform and "adult" orientation
 * with their matching display labels.
 */
data class SoftwareListItemDto(
    val id: String,
    val title: String,
    @SerializedName("categoryId") val categoryId: String,
    @SerializedName("categoryName") val categoryName: String,
    val tags: List<String>? = null,
    val summary: String? = null,
    @SerializedName("iconUrl") val iconUrl: String,
    @SerializedName("previewUrls") val previewUrls: List<String>? = null,
    @SerializedName("downloadCount") val downloadCount: Int = 0,
    @SerializedName("packageSize") val packageSize: String = "",
    @SerializedName("publishDate") val publishDate: String = "",
    @SerializedName("avgRating") val avgRating: Float = 0f,
    @SerializedName("ratingCount") val ratingCount: Int = 0,
    val platform: String = "pc",
    @SerializedName("platformLabel") val platformLabel: String = "PC游戏",
    @SerializedName("contentOrientation") val contentOrientation: String = "adult",
    @SerializedName("contentOrientationLabel") val contentOrientationLabel: String = "成人级"
)
