/*
 * Adapts a per-item span function to an index-based one for the lazy grid.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridItemSpanLookup<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : LazyGridItemSpanScope.(Int) -> GridItemSpan {
    /**
     * Passes the grid's span scope through, so the item function can still read values such as
     * maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items[index])
}
