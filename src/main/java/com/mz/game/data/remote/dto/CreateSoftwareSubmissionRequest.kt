/*
 * Gson request body for submitting software, giving the icon, preview images and file by key or id
 * alongside the listing text.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CreateSoftwareSubmissionRequest(
    val title: String,
    @SerializedName("categoryId") val categoryId: String,
    val tags: List<String>,
    @SerializedName("iconKey") val iconKey: String,
    @SerializedName("previewImageKeys") val previewImageKeys: List<String>,
    @SerializedName("fileId") val fileId: String,
    val description: String,
    val platform: String = "pc",
    @SerializedName("contentOrientation") val contentOrientation: String? = null
)
