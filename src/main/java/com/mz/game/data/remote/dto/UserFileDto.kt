package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 用户文件 DTO
 */
data class UserFileDto(
    val id: String,
    @SerializedName("fileName")
    val fileName: String,
    @SerializedName("fileSize")
    val fileSize: Long,
    val status: String,
    val progress: Int = 0
)
