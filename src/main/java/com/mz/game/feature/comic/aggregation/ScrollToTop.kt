/*
 * Animates the list back to its first item, suspending until the scroll ends.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
