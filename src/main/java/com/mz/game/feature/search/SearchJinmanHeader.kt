/*
 * Shows the jinman section header with the current count of jinman results. For example, 5 results
 * show "5 条", and the header recomposes when the shared state changes.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 禁漫 */
internal class SearchJinmanHeader(
    private val media: MutableState<MediaSearchSections>,
) : LazyGridItemContent {

    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        SearchSectionHeader(
            title = "禁漫",
            trailingText = "${media.value.jinman.size} 条",
        )
    }
}
