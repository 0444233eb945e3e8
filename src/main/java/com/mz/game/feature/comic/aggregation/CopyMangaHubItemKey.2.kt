package com.mz.game.feature.comic.aggregation

import com.mz.game.data.local.entity.CopyMangaFavoriteEntity

private class CopyMangaHubItemKey(
    private val key: (CopyMangaFavoriteEntity) -> Any,
    private val items: List<CopyMangaFavoriteEntity>,
) {
    /**
     * Looks up the entity by position; an index outside items throws.
     */
    operator fun invoke(index: Int): Any = key(items[index])
}
