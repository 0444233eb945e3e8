package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * The file of a software submission; fileSize is a Long like the other file DTOs.
 */
data class ReviewSoftwareFileDto(
    val id: String,
    @SerializedName("fileName")
    val fileName: String? = null,
    @SerializedName("fileSize")
    val fileSize: Long? = null,
    @SerializedName("downloadUrl")
    val downloadUrl: String? = null,
)
