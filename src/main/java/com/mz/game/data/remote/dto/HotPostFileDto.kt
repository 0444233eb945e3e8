/*
 * Describes one file attached to a post, with its size in a Long and the URL it downloads from.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class HotPostFileDto(
    val id: String = "",
    @SerializedName("fileName") val fileName: String = "",
    @SerializedName("fileSize") val fileSize: Long = 0,
    @SerializedName("downloadUrl") val downloadUrl: String = ""
)
