/*
 * Turns a per-item span function into a per-index one for a lazy grid, passing the span scope
 * through unchanged along with the item found at that index.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.mz.game.data.local.entity.CopyMangaFavoriteEntity
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem

private class CopyMangaHubItemSpan(
    private val span: (LazyGridItemSpanScope, CopyMangaWorkItem) -> GridItemSpan,
    private val items: List<CopyMangaWorkItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws before the wrapped span function runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}

private class CopyMangaHubFavoriteItemSpan(
    private val span: (LazyGridItemSpanScope, CopyMangaFavoriteEntity) -> GridItemSpan,
    private val items: List<CopyMangaFavoriteEntity>,
) {
    operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
