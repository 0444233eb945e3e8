/*
 * Turns a per-item content-type function into a per-index one for a lazy grid, by looking up the
 * item at that index in the held list.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.local.entity.CopyMangaFavoriteEntity
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem

private class CopyMangaHubItemContentType(
    private val contentType: (CopyMangaWorkItem) -> Any?,
    private val items: List<CopyMangaWorkItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

private class CopyMangaHubFavoriteItemContentType(
    private val contentType: (CopyMangaFavoriteEntity) -> Any?,
    private val items: List<CopyMangaFavoriteEntity>,
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
