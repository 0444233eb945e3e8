/*
 * Software summary with id, title and icon; constructing it without iconUrl gives an empty string.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UserCommentSoftwareDto(
    val id: String,
    val title: String,
    @SerializedName("iconUrl") val iconUrl: String = "",
)
