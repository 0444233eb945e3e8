/*
 * Shows the copy-novel section header with the number of novel results as trailing text. For
 * example, 3 results show "3 条", and the header updates when the shared state changes.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 拷贝小说 */
internal class SearchCopyNovelsHeader(
    private val media: MutableState<MediaSearchSections>,
) : LazyGridItemContent {

    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        SearchSectionHeader(
            title = "拷贝小说",
            trailingText = "${media.value.copyNovels.size} 条",
        )
    }
}
