/*
 * Carries a server reply giving a file's name, size and download URL, or an error text, read from
 * JSON through Gson.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class HotFileDownloadUrlResponse(
    val success: Boolean = false,
    val fileId: String? = null,
    @SerializedName("fileName")
    val fileName: String? = null,
    @SerializedName("fileSize")
    val fileSize: Long? = null,
    @SerializedName("downloadUrl")
    val downloadUrl: String? = null,
    val error: String? = null
)
