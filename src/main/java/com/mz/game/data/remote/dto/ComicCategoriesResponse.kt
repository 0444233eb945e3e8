package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 漫画分类响应 */
data class ComicCategoriesResponse(
    val success: Boolean = false,
    @SerializedName("hubId") val hubId: String? = null,
    @SerializedName("assetReferer") val assetReferer: String? = null,
    @SerializedName("imgHost") val imgHost: String? = null,
    val categories: List<ComicCategoryDto>? = null,
    val error: String? = null
)
