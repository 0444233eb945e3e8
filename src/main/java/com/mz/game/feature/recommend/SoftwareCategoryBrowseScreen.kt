/*
 * A Compose screen for browsing a paged software list, filtered by platform and category, with one
 * cache entry and one grid scroll state per platform/category pair. Categories are fetched once.
 * After that, one effect loads the first page for a pair whose cache is not yet loaded, and a
 * snapshotFlow collector appends pages as the grid nears its end. Every page result goes through
 * loadCategoryPage and updateCache. The initialLoading, loadingMore and refreshing flags are
 * shared by the three loaders, and the prefetch condition stays false while any of them is set.
 */
package com.mz.game.feature.recommend

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.mz.game.data.remote.dto.SoftwareCategoryDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * When browseAllowed is false, no list request is made and each selected pair shows
 * browseDisabledMessage as its error. The default repository is remembered, so recompositions
 * reuse one instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoftwareCategoryBrowseScreen(
    onBackClick: () -> Unit,
    onGameClick: (String) -> Unit,
    browseAllowed: Boolean = true,
    browseDisabledMessage: String = "软件库浏览功能暂时关闭",
    modifier: Modifier = Modifier,
    softwareRepository: SoftwareRepository = remember { SoftwareRepository() }
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val categories = remember { mutableStateOf<List<SoftwareCategoryDto>>(emptyList()) }
    val categoriesReady = remember { mutableStateOf(false) }
    val selectedPlatform = remember { mutableStateOf(RecommendPlatformFilter.ALL) }
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }
    val initialLoading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    // Only its changes matter: the collector ignores the value, but bumping it makes the flow emit
    // a new pair.
    val loadMoreRetry = remember { mutableStateOf(0) }
    // Caches live in a snapshot map so composition and the snapshotFlow both observe entry
    // replacements. Grid states sit in a plain map, which keeps each tab's scroll position across
    // tab switches.
    val caches = remember { mutableStateMapOf<String, CategoryBrowseCache>() }
    val gridStates = remember { mutableMapOf<String, LazyGridState>() }

    val currentKey = cacheKey(selectedPlatform.value, selectedCategoryId.value)
    val cache = cacheFor(caches, selectedPlatform.value, selectedCategoryId.value)
    val gridState = gridStateFor(gridStates, selectedPlatform.value, selectedCategoryId.value)

    // Virtual platform categories are dropped from the tabs. The null entry prepended below
    // selects the unfiltered list, keyed as "__all__".
    val visibleCategories = remember(categories.value) {
        categories.value.filterNot { SoftwarePlatformCategories.isVirtualPlatformCategory(it.id) }
    }
    val categoryOptions = remember(visibleCategories) {
        listOf(null to "全部") + visibleCategories.map { it.id to it.name }
    }

    // Runs once. categoriesReady becomes true even on failure or when browsing is disabled, so the
    // page effect below still runs. The selection goes through
    // migrateLegacyPlatformCategorySelection only on success.
    LaunchedEffect(Unit) {
        if (browseAllowed) {
            val categoriesResult = softwareRepository.fetchCategories()
            categoriesResult.onSuccess {
                categories.value = it
                val (platform, category) = migrateLegacyPlatformCategorySelection(selectedCategoryId.value)
                selectedPlatform.value = platform
                selectedCategoryId.value = category
            }
        }
        categoriesReady.value = true
    }

    // A non-append call replaces the list and sets nextOffset to the page size. An append call
    // merges the page into the list. On failure, an append keeps the list, while a first load
    // records an error.
    suspend fun loadCategoryPage(platform: RecommendPlatformFilter, categoryId: String?, offset: Int, append: Boolean) {
        if (!browseAllowed) return
        val (categoryFilter, platformType) = resolveRecommendListQuery(platform, categoryId)
        softwareRepository.fetchSoftwareList(
            platform = platformType,
            categoryId = categoryFilter,
            limit = SOFTWARE_PAGE_SIZE,
            offset = offset
        ).onSuccess { page ->
            updateCache(caches, platform, categoryId) { current ->
                if (append) {
                    // Drops a stale append. For example, if a refresh reset nextOffset to 20 while
                    // an append for offset 40 was in flight, that page is discarded instead of
                    // being spliced in at the wrong place.
                    if (current.nextOffset != offset) return@updateCache current
                    // The offset advances by the raw page size, not by the count of new items.
                    // With 20 games and a page of 20 that repeats 2 ids, the list holds 38 games
                    // and nextOffset becomes 40.
                    val existingIds = current.games.map { it.id }.toSet()
                    val mergedGames = current.games + page.items.filterNot { it.id in existingIds }
                    current.copy(
                        games = mergedGames,
                        nextOffset = current.nextOffset + page.items.size,
                        hasMore = page.hasMore && page.items.isNotEmpty(),
                        loaded = true,
                        errorMessage = null
                    )
                } else {
                    current.copy(
                        games = page.items,
                        nextOffset = page.items.size,
                        hasMore = page.hasMore,
                        loaded = true,
                        errorMessage = null
                    )
                }
            }
        }.onFailure { e ->
            // A failed next page keeps the list as is and backs off before another attempt.
            if (append) {
                // loadingMore stays true during this wait, so the prefetch condition stays false.
                // The retry counter bumped afterwards changes the flow value, so the retry is
                // triggered while the end of the list is still visible.
                delay(2500)
                loadMoreRetry.value++
                return@onFailure
            }
            // Marking the entry loaded keeps the first-load effect from refetching automatically
            // when the user returns to this tab. Only pull-to-refresh retries it.
            updateCache(caches, platform, categoryId) { current ->
                current.copy(loaded = true, errorMessage = e.message ?: "加载失败")
            }
            showErrorToast(context, e, "加载失败")
        }
    }

    // refreshing stays true until the load ends or is cancelled, because it is cleared in finally.
    // Meanwhile it suppresses prefetch and keeps the pull indicator shown.
    fun refreshCategory(platform: RecommendPlatformFilter, categoryId: String?) {
        if (refreshing.value || !browseAllowed) return
        coroutineScope.launch {
            refreshing.value = true
            try {
                loadCategoryPage(platform, categoryId, 0, false)
            } finally {
                refreshing.value = false
            }
        }
    }

    // Changing the tab cancels an in-flight first load, and finally clears initialLoading. A tab
    // that is already loaded is shown from cache without a request.
    LaunchedEffect(selectedPlatform.value, selectedCategoryId.value, browseAllowed, categoriesReady.value) {
        if (!categoriesReady.value) return@LaunchedEffect
        val platform = selectedPlatform.value
        val categoryId = selectedCategoryId.value
        if (!browseAllowed) {
            updateCache(caches, platform, categoryId) {
                it.copy(loaded = true, errorMessage = browseDisabledMessage)
            }
            return@LaunchedEffect
        }
        if (!cacheFor(caches, platform, categoryId).loaded) {
            initialLoading.value = true
            // Clears a loadingMore left set by another tab's append, so the new tab's prefetch is
            // not blocked.
            loadingMore.value = false
            try {
                loadCategoryPage(platform, categoryId, 0, false)
            } finally {
                initialLoading.value = false
            }
        } else {
            initialLoading.value = false
        }
    }

    // Keyed on the tab, so switching tabs cancels this collector. Platform and category are fixed
    // for its lifetime, so a late page lands in the tab that requested it. The list size is a key
    // too: the flow restarts after each page, so a grid still near the end asks for the next one.
    LaunchedEffect(currentKey, cache.games.size) {
        val platform = selectedPlatform.value
        val categoryId = selectedCategoryId.value
        val gs = gridStateFor(gridStates, platform, categoryId)
        // Requests the next page once the last visible item is close to the end of the list.
        snapshotFlow {
            val c = cacheFor(caches, platform, categoryId)
            val retry = loadMoreRetry.value
            // Suppose the grid reports 20 items and PAGINATION_PREFETCH_ITEMS is 4. The next page
            // is requested once the item at index 16 or later is visible.
            val shouldLoad = !initialLoading.value &&
                !loadingMore.value &&
                !refreshing.value &&
                c.hasMore &&
                c.games.isNotEmpty() &&
                gs.layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let { lastIndex ->
                    lastIndex >= gs.layoutInfo.totalItemsCount - PAGINATION_PREFETCH_ITEMS
                } == true
            // Pairing the condition with the retry counter lets distinctUntilChanged pass a second
            // true after a failed append bumps the counter.
            shouldLoad to retry
        }.distinctUntilChanged().collect { (shouldLoadMore, _) ->
            if (shouldLoadMore) {
                // Re-reads the cache so the request uses the current nextOffset, not one captured
                // when the flow started.
                val c = cacheFor(caches, platform, categoryId)
                loadingMore.value = true
                try {
                    loadCategoryPage(platform, categoryId, c.nextOffset, true)
                } finally {
                    loadingMore.value = false
                }
            }
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("软件库") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainer
    ) { paddingValues ->
        PullToRefreshBox(
            isRefreshing = initialLoading.value || refreshing.value,
            onRefresh = {
                refreshCategory(selectedPlatform.value, selectedCategoryId.value)
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // The skeleton appears only when nothing is cached. Otherwise cached games stay
            // visible under the refresh indicator.
            if (initialLoading.value && cache.games.isEmpty()) {
                GameListSkeletonGrid()
            } else {
                GameGridWithPrefetchFab(
                    games = cache.games,
                    listKey = currentKey,
                    onGameClick = onGameClick,
                    gridState = gridState,
                    loadingMore = loadingMore.value,
                    categoryTabs = categoryOptions,
                    selectedCategoryId = selectedCategoryId.value,
                    onSelectCategory = { categoryId ->
                        selectedCategoryId.value = categoryId
                    },
                    primaryPlatformTabLabel = "全部",
                    onClickPlatform = { platform ->
                        selectedPlatform.value = platform
                    }
                )
            }
        }
    }
}

/**
 * Passed as the limit on each request, so a full first page leaves nextOffset at 20.
 */
private const val SOFTWARE_PAGE_SIZE = 20
private const val PAGINATION_PREFETCH_ITEMS = 4

/**
 * Null and blank category ids share one key, so they share a cache and a grid state. For example,
 * platform ALL with a null category gives "ALL:__all__".
 */
private fun cacheKey(platform: RecommendPlatformFilter, categoryId: String?): String =
    "${platform.name}:${categoryId?.takeIf { it.isNotBlank() } ?: "__all__"}"

/**
 * Inserts an empty entry on first access, so callers always get a value back for any pair.
 */
private fun cacheFor(
    caches: SnapshotStateMap<String, CategoryBrowseCache>,
    platform: RecommendPlatformFilter,
    categoryId: String?
): CategoryBrowseCache = caches.getOrPut(cacheKey(platform, categoryId)) { CategoryBrowseCache() }

/**
 * Creates a grid state on first access to a pair and keeps it afterwards, which preserves that
 * tab's scroll.
 */
private fun gridStateFor(
    map: MutableMap<String, LazyGridState>,
    platform: RecommendPlatformFilter,
    categoryId: String?
): LazyGridState = map.getOrPut(cacheKey(platform, categoryId)) { LazyGridState() }

/**
 * Writes a whole new value under the key, so snapshot readers see the change. transform receives
 * the value current at write time, so the append offset check compares against the latest
 * nextOffset.
 */
private fun updateCache(
    caches: SnapshotStateMap<String, CategoryBrowseCache>,
    platform: RecommendPlatformFilter,
    categoryId: String?,
    transform: (CategoryBrowseCache) -> CategoryBrowseCache
) {
    val key = cacheKey(platform, categoryId)
    caches[key] = transform(caches[key] ?: CategoryBrowseCache())
}
