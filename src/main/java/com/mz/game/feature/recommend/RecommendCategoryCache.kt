package com.mz.game.feature.recommend

import com.mz.game.domain.model.SoftwareDisplayItem

/**
 * Same fields as CategoryBrowseCache; loaded false separates never fetched from an empty list.
 */
internal data class RecommendCategoryCache(
    val games: List<SoftwareDisplayItem> = emptyList(),
    val nextOffset: Int = 0,
    val hasMore: Boolean = true,
    val loaded: Boolean = false,
    val errorMessage: String? = null,
)
