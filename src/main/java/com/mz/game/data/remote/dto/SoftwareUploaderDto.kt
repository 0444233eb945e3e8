/*
 * Gson-mapped uploader of a software item; only avatarUrl is nullable, defaulting to null.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class SoftwareUploaderDto(
    val id: String,
    val username: String,
    val nickname: String,
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
)
