/*
 * Paged list state holding games so far, next offset, more flag, load flag and error, where the
 * defaults mean nothing has been fetched yet.
 */
package com.mz.game.feature.recommend

import com.mz.game.domain.model.SoftwareDisplayItem

internal data class CategoryBrowseCache(
    val games: List<SoftwareDisplayItem> = emptyList(),
    val nextOffset: Int = 0,
    val hasMore: Boolean = true,
    val loaded: Boolean = false,
    val errorMessage: String? = null,
)
