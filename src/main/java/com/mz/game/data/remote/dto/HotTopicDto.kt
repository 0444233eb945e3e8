/*
 * Holds one topic read from JSON; a missing enabled field reads as true.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class HotTopicDto(
    val id: String = "",
    val name: String = "",
    @SerializedName("sortOrder") val sortOrder: Int = 0,
    val enabled: Boolean = true
)
