/*
 * Animates the grid back to index 0; it suspends, so it must be called from a coroutine.
 */
package com.mz.game.feature.other

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollToTop(gridState: LazyGridState) {
    gridState.animateScrollToItem(0)
}
