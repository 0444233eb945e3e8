package com.mz.game.feature.recommend

import com.mz.game.domain.model.SoftwareDisplayItem

/**
 * The fields of CategoryBrowseCache (its errorMessage is error here); loaded false separates never fetched from an empty list.
 */
data class RecommendCategoryCache(
    val games: List<SoftwareDisplayItem> = emptyList(),
    val nextOffset: Int = 0,
    val hasMore: Boolean = true,
    val loaded: Boolean = false,
    val error: String? = null,
)
