/*
 * Shows the anime section header with a trailing count of the anime results. For example, 12
 * results read "12 条", and the header recomposes when the shared state changes.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 动漫 */
internal class SearchAnimeHeader(
    private val media: MutableState<MediaSearchSections>,
) : LazyGridItemContent {

    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        SearchSectionHeader(
            title = "动漫",
            trailingText = "${media.value.anime.size} 条",
        )
    }
}
