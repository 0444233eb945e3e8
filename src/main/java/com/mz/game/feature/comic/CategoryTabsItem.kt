/*
 * Renders the state's categories as a horizontally scrolling tab row inside a lazy grid item and
 * highlights the one whose id matches the selected id. The selection is read from the constructor
 * argument, but a click writes the new id into the shared state and clears the search, so the
 * caller must rebuild this item with the new id.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** 顶部分类 Tab 项，横向滚动展示所有分类并高亮当前选中项。 */
internal class CategoryTabsItem(
    private val state: ComicHubState,
    private val selectedCategoryId: String
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // If no category matches, indexOfFirst gives -1 and the coercion turns it into 0 so the
        // row gets a valid index. For example, an unknown id with three categories yields 0, yet
        // no Tab shows as selected.
        val selectedIndex = state.categories.indexOfFirst { it.id == selectedCategoryId }
            .coerceAtLeast(0)
        ScrollableTabRow(
            selectedTabIndex = selectedIndex,
            modifier = Modifier.height(40.dp),
            containerColor = Color.Transparent,
            edgePadding = 8.dp,
            divider = {}
        ) {
            state.categories.forEach { category ->
                Tab(
                    selected = category.id == selectedCategoryId,
                    onClick = {
                        state.selectedCategoryId = category.id
                        state.clearSearch()
                    },
                    text = {
                        Text(
                            category.title,
                            style = MaterialTheme.typography.labelMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                )
            }
        }
    }
}
