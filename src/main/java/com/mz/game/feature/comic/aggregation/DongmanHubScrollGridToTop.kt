/*
 * Animates the grid back to its first item, suspending until scrolling ends.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun dongmanHubScrollGridToTop(gridState: LazyGridState) {
    gridState.animateScrollToItem(0)
}
