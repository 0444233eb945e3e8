/*
 * Scrolls the list with animation to a 1-based page number.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.LazyListState
import java.io.File

internal suspend fun scrollToPage(
    listState: LazyListState,
    page: Int,
    pageFiles: List<File>,
) {
    // Page 7 with 5 files targets item 4. pageFiles must not be empty, or the range is invalid and
    // coerceIn throws.
    val target = (page - 1).coerceIn(0, pageFiles.lastIndex)
    listState.animateScrollToItem(target)
}
