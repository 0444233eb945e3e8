package com.mz.game.data.remote.dto

/** 软件分类列表返回 */
data class SoftwareCategoriesResponse(
    val success: Boolean = false,
    val categories: List<SoftwareCategoryDto>? = null,
    val error: String? = null
)
