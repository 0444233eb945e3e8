/*
 * Turns a per-item key function into a per-index one by reading the item at that index. The first
 * class is itself an (Int) -> Any, while the favorite one can only be called through its operator
 * invoke.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.local.entity.CopyMangaFavoriteEntity
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem

private class CopyMangaHubItemKey(
    private val key: (CopyMangaWorkItem) -> Any,
    private val items: List<CopyMangaWorkItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

private class CopyMangaHubFavoriteItemKey(
    private val key: (CopyMangaFavoriteEntity) -> Any,
    private val items: List<CopyMangaFavoriteEntity>,
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
