/*
 * Scrolls the list, with animation, to a page number that starts at 1.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlin.ranges.coerceIn

// 将页码（从 1 开始）定位到列表项索引并滚动过去
suspend fun scrollToPage(
    listState: LazyListState,
    page: Int,
    pagesState: MutableState<List<String>>,
) {
    val items = pagesState.value
    // Page 1 gives index 0; with 10 pages, page 0 clamps to 0 and page 99 to 9. An empty list
    // makes lastIndex -1, and coerceIn then throws.
    val index = (page - 1).coerceIn(0, items.lastIndex)
    listState.animateScrollToItem(index)
}
