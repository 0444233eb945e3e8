/*
 * Grid item that binds the hub's compact search row to ComicHubState. Typing only updates
 * searchInput, while submitting trims the input and applies it. Turning favorites on clears any
 * active search.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class ComicHubSearchItem(
    private val state: ComicHubState,
    private val onOpenDownloadsClick: () -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        ComicCompactSearchRow(
            value = state.searchInput,
            onValueChange = {
                state.searchInput = it
            },
            onSearch = {
                val keyword = state.searchInput.trim()
                if (keyword != state.appliedKeyword) {
                    // An unchanged keyword is skipped: submitting "  cat " while "cat" is already
                    // applied does nothing.
                    state.applySearch(keyword)
                }
            },
            onClear = {
                state.clearSearch()
            },
            showFavorites = state.showFavorites,
            onToggleFavorites = {
                state.showFavorites = !state.showFavorites
                if (state.showFavorites) {
                    state.clearSearch()
                }
            },
            onOpenDownloadsClick = onOpenDownloadsClick,
        )
    }
}
