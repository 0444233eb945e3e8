/*
 * Shows one home section as a two-column grid of items filtered by platform, loading it 20 items
 * at a time. Loaded pages live in state.sectionCaches, keyed by section and platform. One effect
 * fills a key's first page unless it is already loaded. A second effect watches the grid's scroll
 * and appends pages through loadMoreSection. Both loaders and the UI branches share the flags
 * sectionInitialLoading and sectionLoadingMore on state. Switching the platform tab changes the
 * key, which restarts both effects and picks up that pair's own cache and grid state.
 */
package com.mz.game.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.recommend.RecommendPlatformFilter
import com.mz.game.ui.component.SoftwareBadgesRow

import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun HomeSectionListScreen(
    section: HomeSection,
    state: HomeTabState,
    onBackClick: () -> Unit,
    onGameClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    softwareRepository: SoftwareRepository = remember { SoftwareRepository() }
) {
    // The filter goes back to ALL whenever the section changes. It is kept as a MutableState and
    // passed down whole, so the suspend loaders read its value when they run rather than a value
    // captured at launch.
    val selectedPlatformState = remember(section) { mutableStateOf(RecommendPlatformFilter.ALL) }
    var selectedPlatform by selectedPlatformState
    val cacheKey = state.sectionCacheKey(section, selectedPlatform)
    // A missing entry gives a fresh HomeSectionCache() used only for this render; nothing is
    // written into the map here.
    val cache = state.sectionCaches[cacheKey] ?: HomeSectionCache()
    // The grid state is also looked up by section and platform, and both effects below scroll or
    // observe this same instance.
    val gridState = state.gridStateFor(section, selectedPlatform)

    // Changing the section or platform cancels this block and starts it again. A cached key skips
    // the network but still clears the initial-loading flag, so the spinner branch below cannot
    // stay up. Either way the grid returns to the first item.
    LaunchedEffect(section, selectedPlatform) {
        val cached = state.cacheFor(section, selectedPlatform)
        if (cached.loaded) {
            state.sectionInitialLoading = false
            gridState.animateScrollToItem(0)
        } else {
            loadInitialPage(
                state = state,
                repository = softwareRepository,
                section = section,
                selectedPlatformState = selectedPlatformState
            )
            // This runs after the fetch, so the scroll applies to the freshly filled list.
            gridState.animateScrollToItem(0)
        }
    }

    // snapshotFlow re-evaluates shouldLoadMore whenever the state it reads changes, and
    // distinctUntilChanged passes on only changes of the result. A page is therefore requested
    // when the result turns true, not on every scroll frame. The flag is false while a load runs,
    // so it can turn true again once that load finishes.
    LaunchedEffect(section, selectedPlatform) {
        snapshotFlow { shouldLoadMore(state, section, gridState, selectedPlatformState) }
            .distinctUntilChanged()
            .collect { shouldLoad -> if (shouldLoad) loadMoreSection(
                state = state,
                section = section,
                repository = softwareRepository,
                selectedPlatformState = selectedPlatformState
            ) }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { TopBarTitle(section) },
                navigationIcon = { TopBarBackIcon(onBackClick) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainer
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp
            ) {
                // Selecting a tab writes selectedPlatformState, which changes the keys of both
                // effects above.
                PlatformFilterTabs(selectedPlatform = { selectedPlatform }, onSelect = { selectedPlatform = it })
            }
            Box(modifier = Modifier.weight(1f)) {
                // Order matters. The spinner shows only while the first load runs and nothing is
                // cached. An error replaces the grid only when no items exist; a later page
                // failure keeps the items on screen. An empty list then gets the empty-platform
                // text.
                when {
                    state.sectionInitialLoading && !cache.loaded -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        CircularProgressIndicator()
                    }

                    cache.errorMessage != null && cache.games.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text(
                            text = cache.errorMessage ?: "加载失败",
                            color = MaterialTheme.colorScheme.error
                        )
                    }

                    cache.games.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text(
                            text = "暂无${selectedPlatform.label}内容",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    else -> {
                        // The header row counts as item 0 and the footer as the last item, so
                        // totalItemsCount in shouldLoadMore includes both.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier.fillMaxSize(),
                            state = gridState,
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            item(span = { GridItemSpan(maxLineSpan) }) { LeadingGridItem(cache) }
                            // Keys are item ids, which must be unique in a lazy grid;
                            // loadMoreSection drops appended items whose ids are already present.
                            items(cache.games, key = { it.id }) { game ->
                                HomeSectionGridCard(
                                    game = game,
                                    onClick = { onGameClick(game.id) }
                                )
                            }
                            // The footer also stays while more pages exist but none is loading, so
                            // the grid's end already sits inside the load-more threshold.
                            if (state.sectionLoadingMore || cache.hasMore) {
                                item(span = { GridItemSpan(maxLineSpan) }) { LoadMoreGridItem(state) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun HomeSectionGridCard(game: SoftwareDisplayItem, onClick: () -> Unit) {
    // Used to build the Coil image request below.
    val context = LocalContext.current
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column {
            // The square box is filled with a gradient of the item's accent color. That backdrop
            // shows when there is no icon and while the image is still loading.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .background(Brush.linearGradient(listOf(game.accentColor, game.accentColor.copy(alpha = 0.6f)))),
                contentAlignment = Alignment.BottomStart
            ) {
                // A null or blank URL skips the image entirely and leaves the gradient.
                if (!game.iconUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(game.iconUrl).crossfade(true).build(),
                        contentDescription = game.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                // The name sits at the bottom-start of the square over a translucent black strip,
                // so it stays readable on any image.
                Text(
                    text = game.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.35f))
                        .padding(10.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            Column(modifier = Modifier.padding(10.dp)) {
                SoftwareBadgesRow(game.platformLabel, game.orientation)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Star, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(end = 4.dp))
                    Text(game.rating.toString(), style = MaterialTheme.typography.labelMedium)
                    Text(" · ${game.downloadCount}次下载", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                // A blank category falls back to the tag.
                Text(
                    text = game.category.ifBlank { game.tag },
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

// True once the last visible item is within four items of the end and more pages are available.
private fun shouldLoadMore(
    state: HomeTabState,
    section: HomeSection,
    gridState: LazyGridState,
    selectedPlatformState: MutableState<RecommendPlatformFilter>
): Boolean {
    // The platform is read from the state when this runs, so the check always uses the key
    // currently on screen.
    val cache = state.sectionCaches[state.sectionCacheKey(section, selectedPlatformState.currentPlatform())] ?: HomeSectionCache()
    // No page is requested while either load is in flight, when paging has ended, or before any
    // items exist.
    if (state.sectionInitialLoading || state.sectionLoadingMore || !cache.hasMore || cache.games.isEmpty()) return false
    val layout = gridState.layoutInfo
    val lastVisible = layout.visibleItemsInfo.lastOrNull() ?: return false
    // Example: header + 20 games + footer = 22 items, so the threshold is index 18. This becomes
    // true once item 18, the 18th game, is the last visible item.
    return lastVisible.index >= layout.totalItemsCount - 4
}

/**
 * Reads .value at call time, not when the lambda or coroutine was created.
 */
private fun MutableState<RecommendPlatformFilter>.currentPlatform(): RecommendPlatformFilter = value

private suspend fun loadInitialPage(
    state: HomeTabState,
    repository: SoftwareRepository,
    section: HomeSection,
    selectedPlatformState: MutableState<RecommendPlatformFilter>
) {
    // Clearing sectionLoadingMore here stops a stale flag from blocking paging on the new key.
    state.sectionInitialLoading = true
    state.sectionLoadingMore = false
    try {
        val selectedPlatform = selectedPlatformState.currentPlatform()
        // The first page is always requested from offset 0.
        repository.fetchSoftwareHomeSectionForPlatform(section, selectedPlatform, 20, 0)
            .onSuccess { result ->
                state.updateSectionCache(section, selectedPlatformState.currentPlatform()) {
                    // nextOffset starts at the count actually returned. Example: 20 items gives a
                    // next request at offset 20.
                    it.copy(
                        games = result.items,
                        nextOffset = result.items.size,
                        hasMore = result.hasMore,
                        loaded = true,
                        errorMessage = null,
                        total = result.total
                    )
                }
            }
            .onFailure { error ->
                state.updateSectionCache(section, selectedPlatformState.currentPlatform()) {
                    // A failed first page is not marked loaded. The spinner still stops, and
                    // returning to this section and platform fetches again.
                    it.copy(errorMessage = error.message)
                }
            }
    } finally {
        // The finally block clears the flag on success, on failure and on cancellation, for
        // example when a tab switch restarts the effect.
        state.sectionInitialLoading = false
    }
}

private suspend fun loadMoreSection(
    state: HomeTabState,
    section: HomeSection,
    repository: SoftwareRepository,
    selectedPlatformState: MutableState<RecommendPlatformFilter>
) {
    // This guard stops a second page request from overlapping one already in flight.
    if (state.sectionLoadingMore) return
    val cache = state.cacheFor(section, selectedPlatformState.currentPlatform())
    if (!cache.hasMore) return

    // While this flag is true, shouldLoadMore returns false.
    state.sectionLoadingMore = true
    try {
        // The offset comes from the cache as read before the request, not from what it holds when
        // the result arrives.
        repository.fetchSoftwareHomeSectionForPlatform(
            section,
            selectedPlatformState.currentPlatform(),
            20,
            cache.nextOffset
        )
            .onSuccess { result ->
                if (result.items.isEmpty()) {
                    state.updateSectionCache(section, selectedPlatformState.currentPlatform()) {
                        it.copy(hasMore = false)
                    }
                } else {
                    state.updateSectionCache(section, selectedPlatformState.currentPlatform()) {
                        // Items already shown are filtered out by id, keeping the grid keys
                        // unique.
                        val existingIds = it.games.map { game -> game.id }.toHashSet()
                        val appended = result.items.filter { item -> item.id !in existingIds }
                        it.copy(
                            games = it.games + appended,
                            nextOffset = it.nextOffset + result.items.size,
                            hasMore = result.hasMore && appended.isNotEmpty(),
                            total = result.total
                        )
                    }
                }
            }
            .onFailure { error ->
                state.updateSectionCache(section, selectedPlatformState.currentPlatform()) {
                    // Only the first error message is kept. hasMore is left as it was, so a later
                    // trigger asks for the same offset again.
                    if (it.errorMessage == null) it.copy(errorMessage = error.message) else it
                }
            }
    } finally {
        state.sectionLoadingMore = false
    }
}

@Composable
private fun TopBarTitle(section: HomeSection) {
    Text(section.title)
}

@Composable
private fun TopBarBackIcon(onBackClick: () -> Unit) {
    IconButton(onClick = onBackClick) {
        // The auto-mirrored arrow flips to match right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

/** 平台切换标签（全部 / 安卓 / PC）；选中值以函数传入，切换时只重组这一行。 */
@Composable
private fun PlatformFilterTabs(
    selectedPlatform: () -> RecommendPlatformFilter,
    onSelect: (RecommendPlatformFilter) -> Unit,
) {
    val platforms = RecommendPlatformFilter.entries
    // The index is taken from the entry order of RecommendPlatformFilter, the same order the tabs
    // are drawn in.
    TabRow(selectedTabIndex = platforms.indexOf(selectedPlatform())) {
        platforms.forEach { platform ->
            Tab(
                selected = platform == selectedPlatform(),
                onClick = { onSelect(platform) },
                text = { Text(platform.label) },
            )
        }
    }
}

/** 网格顶部整行：本分区在当前平台下的总数。 */
@Composable
private fun LeadingGridItem(cache: HomeSectionCache) {
    Text(
        text = "共 ${maxOf(cache.total, cache.games.size)} 款",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** 网格末尾整行：加载下一页时转圈。 */
@Composable
private fun LoadMoreGridItem(state: HomeTabState) {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        // When no page is loading, the padded box stays empty.
        if (state.sectionLoadingMore) CircularProgressIndicator()
    }
}
