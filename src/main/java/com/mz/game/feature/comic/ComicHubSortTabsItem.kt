/*
 * Renders the sort options as a horizontally scrolling tab row inside a lazy grid item. It
 * highlights the option whose id equals selectedSortId and hands the tab bodies, with the shared
 * state, to ComicHubSortTabContent.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.ExternalSortOptionDto

/** 排序 [ScrollableTabRow]。 */
private class ComicHubSortTabsItem(
    private val sortOptions: List<ExternalSortOptionDto>,
    private val selectedSortId: String,
    private val state: ComicHubState,
) : LazyGridItemContent {
    @Composable
    override fun LazyGridItemScope.invoke() {
        // indexOfFirst gives -1 when no option matches, such as for an empty list or an unknown
        // id. The clamp below turns that into 0, so the first tab is highlighted rather than a
        // negative index being passed.
        val selectedIndex =
            sortOptions.indexOfFirst { option -> option.id == selectedSortId }
        ScrollableTabRow(
            selectedTabIndex = selectedIndex.coerceAtLeast(minimumValue = 0),
            modifier = Modifier.height(40.dp),
            containerColor = Color.Transparent,
            edgePadding = 8.dp,
            divider = {},
            tabs =
                ComicHubSortTabContent(
                    sortOptions = sortOptions,
                    selectedSortId = selectedSortId,
                    state = state,
                ),
        )
    }
}
