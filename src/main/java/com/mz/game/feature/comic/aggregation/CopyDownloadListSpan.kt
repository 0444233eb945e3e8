/*
 * Adapts a per-item span lambda into the index-based span function a lazy grid calls, passing the
 * span scope through together with items[index].
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import java.io.File

internal class CopyDownloadListSpan(
    private val span: (LazyGridItemSpanScope, Pair<File, CopyLocalInfo>) -> GridItemSpan,
    private val items: List<Pair<File, CopyLocalInfo>>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
