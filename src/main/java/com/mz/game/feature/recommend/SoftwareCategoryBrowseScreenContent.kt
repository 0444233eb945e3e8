/*
 * Shows one category's software as a two-column grid, picking among a full-screen spinner, an
 * error message, an empty notice and the grid. The choice comes from the cache and four loading
 * flags that the caller owns. This composable only reads those MutableState values, so the caller
 * must update them to change what is shown. Taps on grid cards go to onGameClick, and a full-width
 * footer row shows progress while more items load.
 */
package com.mz.game.feature.recommend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.SoftwareCategoryBrowseScreenContent(
    currentCache: CategoryBrowseCache,
    activeKey: String,
    gridState: LazyGridState,
    onGameClick: (String) -> Unit,
    initialLoading: MutableState<Boolean>,
    categoriesReady: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>
) {
    // Show content once categories are ready and the initial load finished, or when data is cached or refreshing
    if (!initialLoading.value && categoriesReady.value || currentCache.loaded || refreshing.value) {
        // An error replaces the screen only when no games are cached; if games already exist, the
        // error is not shown here and the grid stays visible.
        if (currentCache.errorMessage != null && currentCache.games.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = currentCache.errorMessage ?: "加载失败",
                    color = MaterialTheme.colorScheme.error
                )
            }
        } else if (currentCache.games.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无已审核通过的软件",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            // When activeKey changes, the grid's composition is discarded and rebuilt, so item
            // state and animations do not carry over between categories; gridState comes from the
            // caller, so this key does not reset its scroll position.
            key(activeKey) {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Items are keyed by game id, so ids must be unique within the list, because a
                    // lazy grid rejects duplicate keys; the keys also let animateItem follow cards
                    // when the list reorders.
                    items(
                        items = currentCache.games,
                        key = { it.id }
                    ) { game ->
                        GameVersionGridCard(
                            card = game,
                            onClick = onGameClick,
                            modifier = Modifier.animateItem()
                        )
                    }
                    // With hasMore true but loadingMore false, the footer is an empty padded box
                    // that keeps space at the end; with both false, there is no footer row.
                    if (loadingMore.value || currentCache.hasMore) {
                        // maxLineSpan makes the footer fill both columns instead of sitting in one
                        // cell.
                        item(
                            key = "load-more-footer",
                            span = { GridItemSpan(maxLineSpan) }
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                if (loadingMore.value) {
                                    CircularProgressIndicator()
                                }
                            }
                        }
                    }
                }
            }
        }
    } else {
        // Reached when, for example, the initial load is still running, nothing is cached and no
        // refresh is active.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    }
}
