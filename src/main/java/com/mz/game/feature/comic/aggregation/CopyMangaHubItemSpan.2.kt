package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.mz.game.data.local.entity.CopyMangaFavoriteEntity

private class CopyMangaHubItemSpan(
    private val span: (LazyGridItemSpanScope, CopyMangaFavoriteEntity) -> GridItemSpan,
    private val items: List<CopyMangaFavoriteEntity>,
) {
    /**
     * Delegates to span with the entity at index, passing scope through so the lambda can read
     * line sizes.
     */
    operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
