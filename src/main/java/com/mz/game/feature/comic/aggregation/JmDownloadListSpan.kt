/*
 * Adapts a per-progress span lambda into the index-based span function a lazy grid calls, so each
 * entry's span comes from items[index].
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.mz.game.feature.comic.ComicDownloadProgress

internal class JmDownloadListSpan(
    private val span: (LazyGridItemSpanScope, ComicDownloadProgress) -> GridItemSpan,
    private val items: List<ComicDownloadProgress>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
