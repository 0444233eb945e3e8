/*
 * Lays out the software category browsing screen as a column with a filter row on top and a
 * pull-to-refresh area filling the remaining height. All state is hoisted: the caller owns the
 * MutableState holders, the cache map and the grid state, and this function only wires them to the
 * child composables. A pull gesture starts reloadSoftwareCategories on the caller's coroutine
 * scope, while the grid below shows just the cache entry the caller has already chosen.
 */
package com.mz.game.feature.recommend

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mz.game.data.repository.SoftwareRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 软件分类浏览区。
 */
@Composable
internal fun SoftwareCategoryBrowseContent(
    scope: CoroutineScope,
    browseAllowed: Boolean,
    softwareRepository: SoftwareRepository,
    context: Context,
    categoryFilters: List<Pair<String, String>>,
    selectedPlatform: MutableState<RecommendPlatformFilter>,
    selectedCategoryId: MutableState<String>,
    refreshing: MutableState<Boolean>,
    caches: SnapshotStateMap<String, CategoryBrowseCache>,
    currentCache: CategoryBrowseCache,
    activeKey: String,
    gridState: LazyGridState,
    onGameClick: (String) -> Unit,
    initialLoading: MutableState<Boolean>,
    categoriesReady: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
    // The caller's innerPadding is applied before any child is placed, so both the filter row and
    // the grid sit inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Tonal elevation 1.dp tints the filter strip so it stands apart from the surfaceContainer
        // background of the refresh area.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            // The row gets the same platform and category holders that the reload reads, so
            // whatever they hold at pull time decides what gets reloaded.
            CategoryFilterRow(
                categoryFilters = categoryFilters,
                selectedPlatform = selectedPlatform,
                selectedCategoryId = selectedCategoryId,
            )
        }
        // weight(1f) gives this box all height left under the filter row. The indicator follows
        // refreshing.value, so it stays visible until that state is cleared.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch {
                    // onRefresh is not a suspend callback, so the suspend reload is launched on
                    // the caller's scope, which outlives this lambda.
                    reloadSoftwareCategories(
                        selectedPlatform = selectedPlatform,
                        selectedCategoryId = selectedCategoryId,
                        refreshing = refreshing,
                        caches = caches,
                        browseAllowed = browseAllowed,
                        softwareRepository = softwareRepository,
                        context = context,
                    )
                }
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainer),
        ) {
            // The grid receives only currentCache and activeKey, not the whole caches map, so it
            // shows the single entry the caller picked.
            CategoryBrowseContent(
                currentCache = currentCache,
                activeKey = activeKey,
                gridState = gridState,
                onGameClick = onGameClick,
                initialLoading = initialLoading,
                categoriesReady = categoriesReady,
                refreshing = refreshing,
                loadingMore = loadingMore,
            )
        }
    }
}
