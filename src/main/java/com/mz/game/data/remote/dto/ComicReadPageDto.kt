/*
 * One page entry: its index, image URL and alt text.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ComicReadPageDto(
    val index: Int = 0,
    @SerializedName("imageUrl") val imageUrl: String = "",
    val alt: String = ""
)
