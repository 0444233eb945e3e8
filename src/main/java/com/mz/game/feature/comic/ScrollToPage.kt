/*
 * Animates the list to a 1-based page number, clamped into the list's range.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.ComicReadPageDto

suspend fun scrollToPage(
    listState: LazyListState,
    page: Int,
    pagesState: MutableState<List<ComicReadPageDto>>,
) {
    // Pages are 1-based; list indices are 0-based.
    val targetIndex = (page - 1).coerceIn(0, pagesState.value.lastIndex)
    // Page 0 maps to index 0, and page 50 of 10 pages maps to index 9; on an empty list coerceIn
    // throws.
    listState.animateScrollToItem(targetIndex)
}
