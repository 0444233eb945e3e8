/*
 * Holds one list's paging snapshot. The defaults describe a list not yet loaded, at page 0, with
 * more pages assumed.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.dongman.DongmanVideoItem

internal data class DongmanListCache(
    val items: List<DongmanVideoItem> = emptyList(),
    val page: Int = 0,
    val hasMore: Boolean = true,
    val loaded: Boolean = false,
    val errorMessage: String? = null,
)
