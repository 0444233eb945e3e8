/*
 * Grid item that shows the list loading banner and passes through the state's useMemberProxy flag.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class ComicHubLoadingBannerItem(private val state: ComicHubState) {
    @Composable
    fun LazyGridItemScope.Content() {
        ComicListLoadingBanner(useMemberProxy = state.useMemberProxy)
    }
}
