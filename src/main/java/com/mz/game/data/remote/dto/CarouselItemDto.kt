/*
 * Holds one carousel entry with its image, content and link, plus a sortOrder number that defaults
 * to zero.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CarouselItemDto(
    val id: String = "",
    val title: String = "",
    @SerializedName("imageUrl") val imageUrl: String = "",
    val content: String = "",
    @SerializedName("linkUrl") val linkUrl: String = "",
    @SerializedName("sortOrder") val sortOrder: Int = 0
)
