/*
 * Describes one download mirror; every field is nullable and stays null when the JSON omits it.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class DownloadMirrorDto(
    val id: String? = null,
    val url: String? = null,
    @SerializedName("maxThreads") val maxThreads: Int? = null,
    val region: String? = null
)
