/*
 * Maps the JSON keys is_zaned and zan_count to camelCase properties; action defaults to empty.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CommentLikeDataDto(
    val action: String = "",
    @SerializedName("is_zaned") val isZaned: Boolean = false,
    @SerializedName("zan_count") val zanCount: Int = 0,
)
