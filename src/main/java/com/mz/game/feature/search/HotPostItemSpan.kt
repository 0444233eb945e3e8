/*
 * Adapts a per-post span function to the grid's index-based span callback by looking up the post
 * and calling the function in the given scope.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.mz.game.data.remote.dto.HotPostDto

private class HotPostItemSpan(
    private val span: LazyGridItemSpanScope.(HotPostDto) -> GridItemSpan,
    private val items: List<HotPostDto>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int) = span(p1, items[p2])
}
