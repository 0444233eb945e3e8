/*
 * Holds one home section's fetched games and paging state. A fresh cache starts at offset 0, with
 * hasMore true and nothing loaded.
 */
package com.mz.game.feature.home

import com.mz.game.domain.model.SoftwareDisplayItem

data class HomeSectionCache(
    val games: List<SoftwareDisplayItem> = emptyList(),
    val nextOffset: Int = 0,
    val hasMore: Boolean = true,
    val loaded: Boolean = false,
    val errorMessage: String? = null,
    val total: Int = 0,
)
