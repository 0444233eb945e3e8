/*
 * A software browsing tab with two modes: Featured, chosen by sort and platform, and Category,
 * chosen by category and platform. It loads pages of 20, supports pull-to-refresh and has a header
 * that collapses while the grid scrolls. RecommendTabScreen reads the selections from
 * RecommendTabState, which holds a separate cache entry and grid state for each selection. Effects
 * keyed on the selections call loadFirstPage. A snapshotFlow over the grid layout calls appendPage
 * when the user nears the end. refreshCurrentList reloads the first page and uses the shared
 * refreshing flag to keep refreshes from overlapping. Category loads wait until
 * state.categoriesReady is set.
 */
package com.mz.game.feature.recommend

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.mz.game.data.repository.SoftwareException
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.ui.component.PlatformSegmentFilterRow
import com.mz.game.ui.theme.CommunityTheme
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * 推荐 Tab：精选（排序 × 平台）与分类（分类 × 平台）两种浏览，分页、下拉刷新。
 * [onOpenAssistantMarket] 是外壳传入的助手入口回调，本页没有对应入口。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecommendTabScreen(
    state: RecommendTabState,
    browseAllowed: Boolean = true,
    browseDisabledMessage: String = "软件库浏览功能暂时关闭",
    refreshTick: Int = 0,
    onOpenSoftware: (String) -> Unit = {},
    onOpenSearch: () -> Unit = {},
    modifier: Modifier = Modifier,
    softwareRepository: SoftwareRepository = remember { SoftwareRepository() },
    onOpenAssistantMarket: () -> Unit = {},
) {
    // This scope is needed only by the pull-to-refresh callback, because that callback is not a
    // suspend context.
    val scope = rememberCoroutineScope()
    // The pull-to-refresh indicator, refreshCurrentList and the paging guard all share this flag,
    // so a refresh also holds back next-page requests.
    val refreshing = remember { mutableStateOf(false) }

    val browseMode = state.browseMode
    val filterPlatform = state.selectedPlatformFilter
    val filterSort = state.selectedSort
    val categoryId = state.selectedCategoryId

    // listKey keys the paging effect, the header collapse offset and the scroll connection.
    // Switching to another list resets all three.
    val listKey = state.cacheKey()
    val cache = state.cacheFor()
    val gridState = state.gridStateFor()

    // A leading entry with a null id comes before the fetched categories. The list is rebuilt only
    // when contentCategories changes.
    val categoryChips = remember(state.contentCategories) {
        listOf(null to "全部") + state.contentCategories.map { category -> category.id to category.name }
    }

    // When browsing is off, categories are marked ready at once so the Category-mode load below is
    // not held back. loadFirstPage then writes the disabled message instead of calling the
    // network.
    LaunchedEffect(browseAllowed) {
        if (!browseAllowed) {
            state.categoriesReady = true
            return@LaunchedEffect
        }
        // Categories are fetched until some arrive; being ready while browsing was off does not
        // count. A failed fetch still marks them ready, so Category mode loads with the current
        // selection and does not wait forever.
        if (state.categoriesReady && state.categories.isNotEmpty()) return@LaunchedEffect
        // On success, an older saved selection is passed through
        // migrateLegacyPlatformCategorySelection. The first value of the returned pair becomes the
        // platform filter and the second becomes the category id.
        softwareRepository.fetchCategories()
            .onSuccess {
                state.categories = it
                val migrated = migrateLegacyPlatformCategorySelection(state.selectedCategoryId)
                state.selectedPlatformFilter = migrated.first
                state.selectedCategoryId = migrated.second
            }
        state.categoriesReady = true
    }

    // The default tick of 0 is skipped, so the first composition does not refresh. Each later bump
    // restarts this effect, which cancels a refresh still in flight.
    LaunchedEffect(refreshTick) {
        if (refreshTick <= 0) return@LaunchedEffect
        // animateScrollToItem suspends until the scroll finishes, so the reload starts with the
        // grid already at the top.
        gridState.animateScrollToItem(0)
        refreshCurrentList(browseAllowed, refreshing, state, softwareRepository, browseDisabledMessage)
    }

    // categoriesReady is a key, so a Category load that was held back runs again once the
    // categories arrive. A cache entry that is already loaded is shown as it is. For example,
    // going from Featured to Category and back shows the earlier Featured list with no new
    // request.
    LaunchedEffect(browseMode, filterPlatform, filterSort, categoryId, browseAllowed, state.categoriesReady) {
        if (browseMode == RecommendBrowseMode.Category && !state.categoriesReady) return@LaunchedEffect
        if (state.cacheFor().loaded) {
            state.initialLoading = false
        } else {
            // initialLoading makes the paging snapshot yield false, so no next-page request races
            // the first page.
            state.initialLoading = true
            state.loadingMore = false
            try {
                loadFirstPage(state, browseAllowed, softwareRepository, browseDisabledMessage)
            } finally {
                state.initialLoading = false
            }
        }
    }

    // The list size is a key too: the flow restarts after each page, so a grid still near the end
    // asks for the next one.
    LaunchedEffect(listKey, state.categoriesReady, cache.games.size) {
        // This is the same guard as the first-page effect. Category paging waits for the
        // categories.
        if (browseMode == RecommendBrowseMode.Category && !state.categoriesReady) return@LaunchedEffect
        // The grid state is looked up with the selections this effect captured, so the flow reads
        // the layout of the list it was started for.
        val activeGridState = state.gridStateFor(
            mode = browseMode,
            platform = filterPlatform,
            sort = filterSort,
            categoryId = categoryId,
        )
        // Request the next page once the last visible item is within four items of the end.
        snapshotFlow {
            // The cache is read inside the snapshot block. Changes to hasMore or games therefore
            // re-evaluate the condition.
            val activeCache = state.cacheFor(browseMode, filterPlatform, filterSort, categoryId)
            // While any load or refresh runs, this block yields false. After distinctUntilChanged,
            // collect only sees false-to-true changes. The page loads inside collect, so the false
            // of its own load is never seen; the restart on a new list size carries paging on.
            if (!state.initialLoading && !state.loadingMore && !refreshing.value &&
                activeCache.hasMore && activeCache.games.isNotEmpty()
            ) {
                val layoutInfo = activeGridState.layoutInfo
                val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()
                // For example, with totalItemsCount 20 the threshold is index 16. A last visible
                // index of 16 gives true, and 15 gives false.
                lastVisible != null && lastVisible.index >= layoutInfo.totalItemsCount - 4
            } else {
                false
            }
        }.distinctUntilChanged().collect { shouldLoad ->
            if (!shouldLoad) return@collect
            // nextOffset counts every item the server returned, including duplicates that
            // appendPage drops, so the server's paging does not repeat a range.
            val offset = state.cacheFor(browseMode, filterPlatform, filterSort, categoryId).nextOffset
            // The flag is set before the request. It is also passed to AdaptiveSoftwareGrid.
            state.loadingMore = true
            try {
                // Both modes use the same page size of 20 as loadFirstPage. Category mode maps its
                // selection through resolveRecommendListQuery first.
                val result = when (browseMode) {
                    RecommendBrowseMode.Featured -> softwareRepository.fetchSoftwareHomeSectionForPlatform(
                        filterSort.section,
                        filterPlatform,
                        20,
                        offset,
                    )

                    RecommendBrowseMode.Category -> {
                        val (requestPlatform, requestCategoryId) = resolveRecommendListQuery(filterPlatform, categoryId)
                        softwareRepository.fetchSoftwareList(
                            requestPlatform,
                            requestCategoryId,
                            limit = 20,
                            offset = offset,
                        )
                    }
                }
                // On failure the cache stays unchanged and the list size does not change, so the
                // effect does not restart. Another attempt needs the snapshot value to turn false
                // and then true again.
                result.onSuccess { page ->
                    appendPage(state, browseMode, filterPlatform, filterSort, categoryId, page.items, page.hasMore)
                }
            } finally {
                // The finally block clears the flag even when a list change cancels this collect.
                state.loadingMore = false
            }
        }
    }

    // This is the distance over which the header collapses. At a density of 3 it is 288px.
    val collapseRangePx = with(LocalDensity.current) { 96.dp.toPx() }
    val headerCollapsePx = remember(listKey) { mutableFloatStateOf(0f) }
    // The header counts as expanded while the collapse offset is under 45% of the range. At a
    // 288px range the threshold is 129.6px.
    val headerExpanded by remember(headerCollapsePx) { derivedStateOf { headerCollapsePx.floatValue < collapseRangePx * 0.45f } }
    // The connection is rebuilt when the range or list changes, so it always writes to the current
    // collapse state.
    val nestedScrollConnection = remember(collapseRangePx, listKey) {
        object : NestedScrollConnection {
            /**
             * Only negative-y scroll is handled here, before the grid takes it. For example, with
             * a range of 288, an offset of 250 and available.y of -60, the offset clamps to 288.
             * The call returns Offset(0, -38), and the grid receives the remaining -22.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (available.y >= 0f) return Offset.Zero
                val previous = headerCollapsePx.floatValue
                val next = (previous - available.y).coerceIn(0f, collapseRangePx)
                headerCollapsePx.floatValue = next
                val consumedY = previous - next
                return if (consumedY == 0f) Offset.Zero else {
                    Offset(0f, consumedY)
                }
            }
            /**
             * Only positive-y scroll that the grid left unconsumed is handled here. For example,
             * an offset of 100 with available.y of 40 becomes 60, and the call returns Offset(0,
             * 40).
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (available.y <= 0f) return Offset.Zero
                val previous = headerCollapsePx.floatValue
                val next = (previous - available.y).coerceIn(0f, collapseRangePx)
                headerCollapsePx.floatValue = next
                val consumedY = previous - next
                return if (consumedY == 0f) Offset.Zero else {
                    Offset(0f, consumedY)
                }
            }
        }
    }

    // The offset is reset to fully expanded whenever the list key changes.
    LaunchedEffect(listKey) { headerCollapsePx.floatValue = 0f }

    // nestedScroll is placed on the column so that scroll events from the grid inside it pass
    // through the connection.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .nestedScroll(nestedScrollConnection),
    ) {
        // Each callback writes to state only when the value differs. A real change re-keys the
        // load effect, which loads the new selection unless its cache is already loaded.
        RecommendExplorerHeader(
            browseMode = browseMode,
            onBrowseModeChange = { if (state.browseMode != it) state.browseMode = it },
            selectedPlatform = filterPlatform,
            onPlatformSelected = { if (state.selectedPlatformFilter != it) state.selectedPlatformFilter = it },
            selectedSort = filterSort,
            onSortSelected = { if (state.selectedSort != it) state.selectedSort = it },
            categoryChips = categoryChips,
            selectedCategoryId = categoryId,
            onCategorySelected = { if (state.selectedCategoryId != it) state.selectedCategoryId = it },
            categoriesReady = state.categoriesReady,
            expanded = headerExpanded,
        )
        // onRefresh first expands the header fully and then launches the reload. refreshing drives
        // the indicator.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                headerCollapsePx.floatValue = 0f
                scope.launch {
                    // This call returns at once when browsing is off or a refresh is already
                    // running.
                    refreshCurrentList(browseAllowed, refreshing, state, softwareRepository, browseDisabledMessage)
                }
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // The grid shows the cache of the current selection, including any error stored there.
            AdaptiveSoftwareGrid(
                loading = state.initialLoading,
                listState = gridState,
                games = cache.games,
                loadingMore = state.loadingMore,
                hasMore = cache.hasMore,
                emptyMessage = "暂无推荐内容",
                error = cache.error,
                onOpenGame = onOpenSoftware,
            )
        }
    }
}

/**
 * The selection parameters default to the state's current values. The result is written to the
 * cache entry for exactly that selection.
 */
private suspend fun loadFirstPage(
    state: RecommendTabState,
    browseAllowed: Boolean,
    softwareRepository: SoftwareRepository,
    browseDisabledMessage: String,
    mode: RecommendBrowseMode = state.browseMode,
    platform: RecommendPlatformFilter = state.selectedPlatformFilter,
    sort: RecommendSortFilter = state.selectedSort,
    categoryId: String? = state.selectedCategoryId,
) {
    // With browsing off, the entry is marked loaded with an empty list and the disabled message.
    // The load effect then treats it as done.
    if (!browseAllowed) {
        state.updateCache(mode, platform, sort, categoryId) { it.copy(games = emptyList(), loaded = true, error = browseDisabledMessage) }
        return
    }
    val result = when (mode) {
        RecommendBrowseMode.Featured -> softwareRepository.fetchSoftwareHomeSectionForPlatform(
            sort.section,
            platform,
            20,
            0,
        )

        RecommendBrowseMode.Category -> {
            val (requestPlatform, requestCategoryId) = resolveRecommendListQuery(platform, categoryId)
            softwareRepository.fetchSoftwareList(
                requestPlatform,
                requestCategoryId,
                limit = 20,
                offset = 0,
            )
        }
    }
    // Success replaces the list rather than appending to it. A refresh therefore drops later pages
    // and restarts paging at nextOffset = items.size, for example 20.
    result.onSuccess { page ->
        state.updateCache(mode, platform, sort, categoryId) {
            it.copy(
                games = page.items,
                nextOffset = page.items.size,
                hasMore = page.hasMore,
                loaded = true,
                error = null,
            )
        }
    }.onFailure { error ->
        val message = when (mode) {
            // The fallback to browseDisabledMessage applies only to a SoftwareException flagged
            // isBrowseDisabled.
            RecommendBrowseMode.Featured ->
                if (error is SoftwareException && error.isBrowseDisabled) error.message ?: browseDisabledMessage else error.message
            RecommendBrowseMode.Category -> error.message ?: "加载失败"
        }
        // On failure the existing games are kept and the entry is marked loaded, so it is not
        // fetched again on return. A pull-to-refresh still reloads it.
        state.updateCache(mode, platform, sort, categoryId) {
            it.copy(loaded = true, error = message)
        }
    }
}

/**
 * Reloads the first page of the current selection while holding the refreshing flag.
 */
private suspend fun refreshCurrentList(
    browseAllowed: Boolean,
    refreshing: MutableState<Boolean>,
    state: RecommendTabState,
    softwareRepository: SoftwareRepository,
    browseDisabledMessage: String,
) {
    // refreshing acts as a guard. A second pull or tick during a refresh returns without a
    // request.
    if (!browseAllowed || refreshing.value) return
    refreshing.value = true
    try {
        loadFirstPage(state, browseAllowed, softwareRepository, browseDisabledMessage)
    } finally {
        // The finally block clears the flag on both failure and cancellation, so later refreshes
        // are not blocked.
        refreshing.value = false
    }
}

/**
 * Merges a fetched page into the cache entry for the given selection, which is not necessarily the
 * one selected now.
 */
private fun appendPage(
    state: RecommendTabState,
    mode: RecommendBrowseMode,
    platform: RecommendPlatformFilter,
    sort: RecommendSortFilter,
    categoryId: String?,
    items: List<SoftwareDisplayItem>,
    hasMore: Boolean,
) {
    val empty = items.isEmpty()
    state.updateCache(mode, platform, sort, categoryId) { current ->
        if (empty) return@updateCache current.copy(hasMore = false)
        // Items are deduplicated by id. For example, with existing ids {a, b} and a page of [b,
        // c], only c is added, nextOffset grows by 2, and hasMore follows the server. A page made
        // only of duplicates sets hasMore to false.
        val existingIds = current.games.map { it.id }.toSet()
        val appended = items.filter { item -> item.id !in existingIds }
        current.copy(
            games = current.games + appended,
            nextOffset = current.nextOffset + items.size,
            hasMore = hasMore && appended.isNotEmpty(),
        )
    }
}

@Composable
private fun RecommendExplorerHeader(
    browseMode: RecommendBrowseMode,
    onBrowseModeChange: (RecommendBrowseMode) -> Unit,
    selectedPlatform: RecommendPlatformFilter,
    onPlatformSelected: (RecommendPlatformFilter) -> Unit,
    selectedSort: RecommendSortFilter,
    onSortSelected: (RecommendSortFilter) -> Unit,
    categoryChips: List<Pair<String?, String>>,
    selectedCategoryId: String?,
    onCategorySelected: (String?) -> Unit,
    categoriesReady: Boolean,
    expanded: Boolean,
) {
    val colors = MaterialTheme.colorScheme
    // The subtitle text depends only on the browse mode.
    val subtitle = when (browseMode) {
        RecommendBrowseMode.Featured -> "按热度与口碑精选内容"
        RecommendBrowseMode.Category -> "按兴趣分类深入浏览"
    }
    // The sort menu uses each enum name as its id. There are no remember keys because the enum
    // entries never change.
    val sortFilters = remember {
        RecommendSortFilter.entries.map { filter -> filter.name to filter.label }
    }
    // The header casts a shadow only while collapsed.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = colors.surface,
        tonalElevation = 0.dp,
        shadowElevation = if (expanded) 0.dp else 1.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // When expanded, the mode switcher has its own row. When collapsed, it moves into the
            // filter row below.
            AnimatedVisibility(
                visible = expanded,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RecommendModeSwitcher(
                        selected = browseMode,
                        onSelected = onBrowseModeChange,
                    )
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (!expanded) {
                    RecommendModeSwitcher(
                        selected = browseMode,
                        onSelected = onBrowseModeChange,
                    )
                }
                PlatformSegmentFilterRow(
                    selected = selectedPlatform,
                    onSelected = onPlatformSelected,
                    modifier = Modifier.weight(1f),
                )
                // The trailing menu picks the sort in Featured mode and the category in Category
                // mode.
                when (browseMode) {
                    RecommendBrowseMode.Featured -> {
                        // The menu reports ids as String?. The id is mapped back to the sort enum
                        // by name, and a null or unknown id is ignored.
                        RecommendCategoryFilterMenu(
                            items = sortFilters,
                            selectedId = selectedSort.name,
                            onSelected = remember(onSortSelected) {
                                { id: String? ->
                                    RecommendSortFilter.entries.firstOrNull { it.name == id }?.let(onSortSelected)
                                }
                            },
                            label = "排序方式",
                            shortLabel = "排序",
                        )
                    }
                    RecommendBrowseMode.Category -> {
                        // The category menu appears once categories are ready or the chips hold
                        // more than the leading entry. Otherwise a loading placeholder fills the
                        // slot.
                        if (categoriesReady || categoryChips.size > 1) {
                            RecommendCategoryFilterMenu(
                                items = categoryChips,
                                selectedId = selectedCategoryId,
                                onSelected = onCategorySelected,
                                label = "内容分类",
                                shortLabel = "分类",
                            )
                        } else {
                            Surface(
                                shape = RoundedCornerShape(10.dp),
                                color = colors.surfaceContainerHigh,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .padding(horizontal = 10.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = "加载分类…",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = colors.onSurfaceVariant,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // An 8dp gradient strip below the header fades from the surface color to transparent.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .background(
                Brush.verticalGradient(
                    listOf(colors.surface.copy(alpha = 0.85f), Color.Transparent),
                ),
            ),
    )
}

/**
 * A segmented control with one clickable Surface for each browse mode entry. The selected entry
 * uses the primary colors.
 */
@Composable
private fun RecommendModeSwitcher(
    selected: RecommendBrowseMode,
    onSelected: (RecommendBrowseMode) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = colors.surfaceContainerHighest,
        border = BorderStroke(1.dp, colors.outlineVariant.copy(alpha = 0.4f)),
    ) {
        Row(
            modifier = Modifier.padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            RecommendBrowseMode.entries.forEach { mode ->
                val isSelected = selected == mode
                Surface(
                    onClick = remember(onSelected, mode) { { onSelected(mode) } },
                    modifier = Modifier.height(32.dp),
                    shape = RoundedCornerShape(9.dp),
                    color = if (isSelected) colors.primary else Color.Transparent,
                ) {
                    Text(
                        text = mode.label,
                        modifier = Modifier.padding(horizontal = 14.dp),
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                        ),
                        color = if (isSelected) colors.onPrimary else colors.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Renders the tab with a fresh RecommendTabState and the default repository and callbacks.
 */
@Preview(showBackground = true)
@Composable
private fun RecommendTabPreview() {
    CommunityTheme {
        RecommendTabScreen(
            state = RecommendTabState(),
        )
    }
}
