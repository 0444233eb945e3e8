package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import java.io.File

/** 将按元素计算的 `GridItemSpan` 适配为按下标计算 */
private fun (List<Pair<File, CopyLocalInfo>>).ItemSpanAdapter(
    span: (LazyGridItemSpanScope, Pair<File, CopyLocalInfo>) -> GridItemSpan
): (LazyGridItemSpanScope, Int) -> GridItemSpan = { scope, idx ->
    span(scope, this[idx])
}
