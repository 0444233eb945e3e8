/*
 * Describes a post's author as read from JSON through Gson; its text fields default to empty
 * strings, not null.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class HotPostAuthorDto(
    val id: String = "",
    val username: String = "",
    val nickname: String = "",
    @SerializedName("avatarUrl")
    val avatarUrl: String = "",
    @SerializedName("isMember")
    val isMember: Boolean = false,
)
