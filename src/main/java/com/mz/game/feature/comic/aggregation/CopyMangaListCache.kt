/*
 * Holds one paged list of CopyMangaWorkItem results; the defaults give an empty, unloaded list at
 * offset 0 with hasMore true and no error.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.copymanga.CopyMangaWorkItem

data class CopyMangaListCache(
    val items: List<CopyMangaWorkItem> = emptyList(),
    val offset: Int = 0,
    val hasMore: Boolean = true,
    val loaded: Boolean = false,
    val errorMessage: String? = null,
)
