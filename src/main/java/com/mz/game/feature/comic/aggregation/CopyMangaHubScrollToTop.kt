/*
 * Animates the grid back to its first item, suspending the caller until the animation ends.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun copyMangaHubScrollToTop(gridState: LazyGridState) {
    gridState.animateScrollToItem(0)
}
