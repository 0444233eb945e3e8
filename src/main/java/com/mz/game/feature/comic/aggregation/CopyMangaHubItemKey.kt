package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.copymanga.CopyMangaWorkItem

/**
 * Maps a grid index to its item's key; the index must lie within items.
 */
private class CopyMangaHubItemKey(
    private val key: (CopyMangaWorkItem) -> Any,
    private val items: List<CopyMangaWorkItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
