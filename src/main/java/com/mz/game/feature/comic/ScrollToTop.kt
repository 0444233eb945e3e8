/*
 * Animates the given list back to its first item.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
