package com.mz.game.feature.comic.aggregation

import com.mz.game.data.local.entity.CopyMangaFavoriteEntity

private class CopyMangaHubItemContentType(
    private val contentType: (CopyMangaFavoriteEntity) -> Any?,
    private val items: List<CopyMangaFavoriteEntity>,
) {
    /**
     * A null from contentType is returned unchanged rather than replaced.
     */
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
