/*
 * Describes one file by its required id, with optional name, size and download URL.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ReviewHotFileDto(
    val id: String,
    @SerializedName("fileName")
    val fileName: String? = null,
    @SerializedName("fileSize")
    val fileSize: Long? = null,
    @SerializedName("downloadUrl")
    val downloadUrl: String? = null,
)
