/*
 * Describes the software a post may refer to, with its title, icon URL, platform and the id of its
 * uploader.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class HotPostSoftwareDto(
    val id: String = "",
    val title: String = "",
    @SerializedName("iconUrl") val iconUrl: String = "",
    val platform: String = "",
    @SerializedName("uploaderId") val uploaderId: String = ""
)
