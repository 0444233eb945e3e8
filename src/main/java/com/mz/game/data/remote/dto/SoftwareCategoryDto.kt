package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 软件分类 */
data class SoftwareCategoryDto(
    val id: String,
    val name: String,
    @SerializedName("sortOrder") val sortOrder: Int = 0,
    val enabled: Boolean = true
)
