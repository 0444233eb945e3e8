/*
 * Suspends while animating the grid back to item 0, so it must be called from a coroutine.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun scrollGridToTop(gridState: LazyGridState) {
    gridState.animateScrollToItem(index = 0)
}
