/*
 * Shows a three-column grid of comic works, with a search row, an optional route badge or back
 * button, sort and category chips, and then either saved favorites or a remote list with paging.
 * All list data lives in ComicHubState and is keyed by the triple of category, sort and applied
 * keyword, so a fetch writes into the cache of the combination it was started for. Effects run in
 * a fixed chain: categories load when the tab becomes visible, page one loads when a key changes,
 * and the scroll watcher asks for more pages near the end. A `when` block then picks one of five
 * displays, in priority order: favorites, loading, error, empty or the list.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mz.game.data.local.entity.ComicFavoriteEntity
import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.data.remote.dto.ExternalSortOptionDto
import com.mz.game.data.repository.ComicFavoriteRepository
import com.mz.game.data.repository.ComicRepository
import com.mz.game.ui.component.ComicAlbumIdRow
import com.mz.game.ui.component.ComicDirectImage
import com.mz.game.ui.component.ScrollToTopFab
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun ComicHubScreen(
    state: ComicHubState,
    sortOptions: List<ExternalSortOptionDto>,
    tabVisible: Boolean,
    onWorkClick: (ComicWorkDto) -> Unit,
    modifier: Modifier = Modifier,
    onLineBadgeClick: (() -> Unit)? = null,
    onSearch: (() -> Unit)? = null,
    onSourceBack: (() -> Unit)? = null,
    onOpenDownloadsClick: (() -> Unit)? = null,
    repository: ComicRepository = remember { ComicRepository() },
    favoriteRepository: ComicFavoriteRepository? = null,
) {
    // The context is read only so it can be passed to loadMoreOnScroll.
    val context = LocalContext.current
    // This scope belongs to the composition, so retries and scroll-to-top jumps launched from
    // click handlers are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Favorites are filled only by the favoriteRepository collector below. With a null repository
    // the list stays empty and the favorites view shows its empty message.
    val favorites = remember { mutableStateOf<List<ComicFavoriteEntity>>(emptyList()) }

    val selectedCategoryId = state.selectedCategoryId
    val selectedSortId = state.selectedSortId
    val applied = state.appliedKeyword
    // The cache and the grid state are looked up by the same triple that reloadList and the
    // load-more effect write to, so every category, sort and keyword combination reads its own
    // items and its own grid state.
    val cache = state.cacheFor(selectedCategoryId, selectedSortId, applied)
    val gridState = state.gridStateFor(selectedCategoryId, selectedSortId, applied)

    // `derivedStateOf` makes this recompose only when the boolean flips, not on every scroll
    // pixel. `remember(gridState)` rebuilds it when the key switches grid state. For example,
    // index 7 shows the button, index 1 with a 300 px offset shows it, index 1 with a 200 px
    // offset hides it, and index 0 never shows it.
    val showScrollToTop by remember(gridState) {
        derivedStateOf {
            gridState.firstVisibleItemIndex > 6 ||
                (gridState.firstVisibleItemIndex > 0 && gridState.firstVisibleItemScrollOffset > 280)
        }
    }

    // 加载第一页；force 为 true 时先清空当前缓存，否则已加载过的列表直接复用。
    suspend fun reloadList(force: Boolean = false) {
        // The favorites view has no remote list, so there is nothing to fetch.
        if (state.showFavorites) return
        // The keys are read from state when the call starts, not captured at composition. The
        // result is written back under these same keys, even if the user switches category or sort
        // while the request is in flight.
        val categoryId = state.selectedCategoryId
        val sortId = state.selectedSortId
        val keyword = state.appliedKeyword
        // A forced reload replaces the cache with an empty one, so the loading banner shows
        // instead of old items. Without force, any cache marked loaded is reused, and that
        // includes one that failed, because failures also set loaded.
        if (force) {
            state.updateCache(categoryId, sortId, keyword) { ComicListCache() }
        } else if (state.cacheFor(categoryId, sortId, keyword).loaded) {
            // When a loaded list is reused, this keeps the spinner from staying on.
            state.listLoading = false
            return
        }
        // Clearing listError here stops a stale error from winning over the loading branch below.
        state.listLoading = true
        state.listError = null
        try {
            // Only page 1 is requested here. A blank keyword is sent as null rather than as an
            // empty string.
            val result = repository.fetchWorks(
                1,
                sortId,
                keyword.takeIf { it.isNotBlank() },
                // 有搜索词时不按分类过滤
                categoryId.takeIf { it.isNotBlank() && keyword.isBlank() },
            )
            // The positional arguments to `copy` follow the constructor order of ComicListCache:
            // items, page, total, hasMore, loaded = true and no error.
            result.onSuccess { page ->
                state.updateCache(categoryId, sortId, keyword) {
                    it.copy(page.items, page.page, page.total, page.hasMore, true, null)
                }
                // When the response names a redirect album, it is opened at once. The full item
                // from this page is used if it is there, otherwise a DTO carrying only the id.
                page.redirectAlbumId?.let { albumId ->
                    onWorkClick(page.items.firstOrNull { it.id == albumId } ?: ComicWorkDto(id = albumId))
                }
            }
            // The error is stored both in the shared listError and in this key's cache. Because
            // loaded becomes true, later non-forced reloads skip the fetch, and only the retry
            // button, which forces, requests again.
            result.onFailure { e ->
                state.listError = e.message
                state.updateCache(categoryId, sortId, keyword) {
                    it.copy(loaded = true, errorMessage = e.message)
                }
            }
        } finally {
            // This runs even when the effect is cancelled by a key change, so a cancelled fetch
            // never leaves the spinner on.
            state.listLoading = false
        }
    }

    // The guard on loaded and loading stops toggling the tab from starting a second category
    // request.
    LaunchedEffect(tabVisible) {
        if (!tabVisible) return@LaunchedEffect
        if (!state.categoriesLoaded && !state.categoriesLoading) {
            state.loadCategories(repository)
        }
    }

    // Collection lasts for the composition, or until a different repository instance is passed in.
    // A null repository collects nothing.
    LaunchedEffect(favoriteRepository) {
        favoriteRepository?.observeFavorites()?.collect { favorites.value = it }
    }

    // Any key change cancels the running reloadList and starts a new one. Browsing without a
    // keyword waits for categories to load, while a search runs at once. categoriesLoaded is a key
    // so that the wait ends as soon as categories arrive.
    LaunchedEffect(tabVisible, selectedCategoryId, selectedSortId, applied, state.showFavorites, state.categoriesLoaded) {
        if (!tabVisible || state.showFavorites) return@LaunchedEffect
        if (applied.isBlank() && !state.categoriesLoaded) return@LaunchedEffect
        reloadList()
    }

    // 滚到底部附近时拉取下一页。
    LaunchedEffect(tabVisible, selectedCategoryId, selectedSortId, applied, state.showFavorites) {
        if (!tabVisible || state.showFavorites) return@LaunchedEffect
        // snapshotFlow re-runs whenever the cache, the loading flags or the grid layout change. It
        // is true only when paging is possible and the last visible index is within four of the
        // total count, header rows included. For example, with 33 total items, index 29 qualifies
        // because 29 ≥ 33 − 4. `distinctUntilChanged` passes only flips, so loadMoreOnScroll is
        // called once per change of the value, with both true and false.
        snapshotFlow {
            val c = state.peekCacheFor(selectedCategoryId, selectedSortId, applied)
            if (!state.listLoading && !state.loadingMore && c.hasMore && c.items.isNotEmpty()) {
                val layout = gridState.layoutInfo
                val last = layout.visibleItemsInfo.lastOrNull()
                last != null && last.index >= layout.totalItemsCount - 4
            } else {
                false
            }
        }.distinctUntilChanged().collect { visible ->
            loadMoreOnScroll(
                visible = visible,
                state = state,
                categoryId = selectedCategoryId,
                sortId = selectedSortId,
                keyword = applied,
                repository = repository,
                context = context,
            )
        }
    }

    // The Box layers the scroll-to-top button over the grid.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // Header rows use `GridItemSpan(3)` so that they span the full width of this fixed
        // three-column grid.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            state = gridState,
            contentPadding = PaddingValues(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 72.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The search row is the first grid item, so it scrolls away with the content.
            item(key = "search", span = { GridItemSpan(3) }) {
                ComicCompactSearchRow(
                    value = state.searchInput,
                    onValueChange = {
                        state.searchInput = it
                        if (it.isBlank() && state.appliedKeyword.isNotBlank()) {
                            // Deleting all the text while a keyword is applied drops the search
                            // right away and returns to the category list, without waiting for a
                            // search action.
                            state.clearSearch()
                        }
                    },
                    onSearch = { onSearch?.invoke() ?: state.applySearch(state.searchInput) },
                    onClear = {
                        state.searchInput = ""
                        state.clearSearch()
                    },
                    showFavorites = state.showFavorites,
                    onToggleFavorites = { state.toggleFavorites() },
                    onOpenDownloadsClick = onOpenDownloadsClick,
                )
            }

            // The badge appears only when a handler exists and the label is non-blank, and the
            // label is cut to 18 characters. On click, onSourceBack wins: its invoke returns a
            // non-null Unit, so onLineBadgeClick runs only when onSourceBack is null.
            if (onLineBadgeClick != null && state.selectedLineLabel.isNotBlank()) {
                item(key = "line-badge", span = { GridItemSpan(3) }) {
                    FilterChip(
                        selected = true,
                        onClick = {
                            onSourceBack?.invoke() ?: onLineBadgeClick.invoke()
                        },
                        label = {
                            Text(
                                state.selectedLineLabel.take(18),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        },
                        leadingIcon = {
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                            )
                        },
                        trailingIcon = {
                            Icon(
                                Icons.Default.SwapHoriz,
                                contentDescription = "切换线路",
                                modifier = Modifier.size(14.dp),
                            )
                        },
                    )
                }
            } else if (onSourceBack != null) {
                // This plain back button is the fallback when there is no badge but a source-back
                // handler was given.
                item(key = "source-back", span = { GridItemSpan(3) }) {
                    TextButton(
                        onClick = { onSourceBack.invoke() },
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                        )
                        Text("返回资源列表", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            // Choosing a sort only sets selectedSortId. That key change is what triggers the
            // reload effect and swaps in that sort's cache and grid state.
            if (!state.showFavorites && sortOptions.isNotEmpty()) {
                item(key = "sort", span = { GridItemSpan(3) }) {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        items(sortOptions, key = { it.id }) { opt ->
                            FilterChip(
                                selected = selectedSortId == opt.id,
                                onClick = { state.selectedSortId = opt.id },
                                label = {
                                    Text(opt.label, style = MaterialTheme.typography.labelSmall)
                                },
                            )
                        }
                    }
                }
            }

            // Category chips are hidden during a search because the fetch ignores the category
            // while a keyword is set.
            if (!state.showFavorites && state.categories.isNotEmpty() && applied.isBlank()) {
                item(key = "categories", span = { GridItemSpan(3) }) {
                    LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        items(state.categories, key = { "cat-${it.id}" }) { cat ->
                            FilterChip(
                                selected = selectedCategoryId == cat.id,
                                onClick = { state.selectedCategoryId = cat.id },
                                label = {
                                    Text(cat.title, style = MaterialTheme.typography.labelSmall)
                                },
                            )
                        }
                    }
                }
            }

            // This shows only when categories failed and none are loaded. Retry clears the error
            // first, then loads again in the screen scope.
            if (state.categoriesError != null && state.categories.isEmpty()) {
                item(key = "cat-error", span = { GridItemSpan(3) }) {
                    ComicInlineMessage(
                        title = "分类加载失败",
                        message = state.categoriesError.orEmpty(),
                        onAction = {
                            state.categoriesError = null
                            scope.launch { state.loadCategories(repository) }
                        },
                    )
                }
            }

            when {
                // The branch order decides what wins. An error or loading state shows full-screen
                // only while the cache has no items, so a failed refresh over existing items falls
                // through to the list.
                state.showFavorites -> {
                    if (favorites.value.isEmpty()) {
                        item(key = "fav-empty", span = { GridItemSpan(3) }) {
                            ComicInlineMessage(
                                title = "暂无收藏",
                                message = "在列表或详情中点击收藏",
                            )
                        }
                    } else {
                        // Favorites are keyed by workId and converted to the same DTO the remote
                        // list uses, so the same card and the same click path serve both.
                        items(favorites.value, key = { it.workId }) { entity ->
                            val work = entity.toWorkDto()
                            ComicWorkCard(
                                work = work,
                                onClick = { onWorkClick(work) },
                            )
                        }
                    }
                }

                // The CDN banner text shows while the member proxy line is in use.
                state.listLoading && cache.items.isEmpty() -> {
                    // This full-width banner replaces the grid only on a first load, when there
                    // are no items to show yet.
                    item(key = "list-loading", span = { GridItemSpan(3) }) {
                        ComicListLoadingBanner(
                            isCdnAccelerated = state.useMemberProxy,
                        )
                    }
                }

                (state.listError != null || cache.errorMessage != null) && cache.items.isEmpty() -> {
                    // The cache's own error is preferred over the shared one. Retry forces a
                    // reload, which clears the cache, because a normal reload would return early
                    // on the loaded flag.
                    item(key = "list-error", span = { GridItemSpan(3) }) {
                        ComicInlineMessage(
                            title = "加载失败",
                            message = cache.errorMessage ?: state.listError.orEmpty(),
                            onAction = {
                                scope.launch { reloadList(force = true) }
                            },
                        )
                    }
                }

                // The empty message hints at clearing the search only when a keyword is applied.
                cache.loaded && cache.items.isEmpty() -> {
                    item(key = "list-empty", span = { GridItemSpan(3) }) {
                        ComicInlineMessage(
                            title = "暂无作品",
                            message = if (applied.isNotBlank()) {
                                "尝试清空搜索或切换分类"
                            } else {
                                "源站列表为空"
                            },
                        )
                    }
                }

                else -> {
                    // A small spinner above existing items shows while page one reloads with
                    // cached items still visible.
                    if (state.listLoading && cache.items.isNotEmpty()) {
                        item(key = "list-refresh", span = { GridItemSpan(3) }) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            }
                        }
                    }
                    // Work ids serve as lazy keys, and Compose requires these to be unique across
                    // the whole grid.
                    items(cache.items, key = { it.id }) { work ->
                        ComicWorkCard(work = work, onClick = { onWorkClick(work) })
                    }
                    // This footer spinner follows state.loadingMore, which the load-more path
                    // controls.
                    if (state.loadingMore) {
                        item(key = "load-more", span = { GridItemSpan(3) }) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
        }

        // `scrollToItem` jumps to the top without animation.
        ScrollToTopFab(
            visible = showScrollToTop,
            onClick = { scope.launch { gridState.scrollToItem(0) } },
        )
    }
}

/**
 * Shows a spinner, a status line and an indeterminate bar at 60% width. The line switches on
 * isCdnAccelerated, which the caller sets from state.useMemberProxy.
 */
@Composable
private fun ComicListLoadingBanner(isCdnAccelerated: Boolean = false) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
        Spacer(Modifier.height(10.dp))
        Text(
            if (isCdnAccelerated) "赞赏会员 CDN 加速加载中…" else "连接节点后加载内容…",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(0.6f))
    }
}

/**
 * Shows a centered notice with the same cloud-off icon for errors and empty states alike. The
 * retry button appears only when an onAction is supplied.
 */
@Composable
private fun ComicInlineMessage(
    title: String,
    message: String,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            message,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        if (onAction != null) {
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = onAction) { Text("重试") }
        }
    }
}

/** 搜索框、返回与收藏按钮同一行。 */
@Composable
private fun ComicCompactSearchRow(
    value: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
    showFavorites: Boolean,
    onToggleFavorites: () -> Unit,
    onBack: (() -> Unit)? = null,
    onOpenDownloadsClick: (() -> Unit)? = null,
) {
    // The text field takes all the space left over, and the optional icon buttons keep fixed 36 dp
    // sizes after it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `ImeAction.Search` routes the keyboard's search key to onSearch. Typing only updates the
        // value and does not start a search.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = MaterialTheme.typography.bodySmall,
            placeholder = { Text("搜索", style = MaterialTheme.typography.bodySmall) },
            leadingIcon = {
                Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp))
            },
            trailingIcon = {
                if (value.isNotBlank()) {
                    // The clear button appears only when there is non-blank text.
                    IconButton(onClick = onClear, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Default.Close, contentDescription = "清空", modifier = Modifier.size(14.dp))
                    }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        // The back button renders only when an onBack is supplied.
        if (onBack != null) {
            IconButton(onClick = onBack, modifier = Modifier.size(36.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", modifier = Modifier.size(18.dp))
            }
        }
        // The downloads button renders only when a handler is supplied.
        if (onOpenDownloadsClick != null) {
            IconButton(onClick = onOpenDownloadsClick, modifier = Modifier.size(36.dp)) {
                ComicTabDownloadIcon.Content()
            }
        }
        // The icon is filled and tinted with the primary color while favorites are shown, and
        // outlined otherwise.
        IconButton(onClick = onToggleFavorites, modifier = Modifier.size(36.dp)) {
            Icon(
                imageVector = if (showFavorites) Icons.Default.Bookmark else Icons.Outlined.BookmarkBorder,
                contentDescription = "收藏",
                modifier = Modifier.size(20.dp),
                tint = if (showFavorites) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Shows a clickable card with the cover, a title of up to two lines, the album id row and one line
 * of secondary text.
 */
@Composable
private fun ComicWorkCard(
    work: ComicWorkDto,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Column {
            // An aspect ratio of 0.75 gives a 3:4 portrait cover. Only the top corners are
            // clipped, to match the card's 10 dp shape.
            ComicDirectImage(
                work.coverUrl,
                work.title,
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.75f)
                    .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)),
            )
            Column(modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp)) {
                Text(
                    text = work.title,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                    lineHeight = MaterialTheme.typography.labelSmall.lineHeight,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                ComicAlbumIdRow(id = work.id, compact = true)
                Spacer(Modifier.height(2.dp))
                // A blank author falls back to the category title, so the line is not left empty
                // when the author is missing.
                Text(
                    text = if (work.author.isBlank()) work.categoryTitle else work.author,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = MaterialTheme.typography.labelSmall.fontSize * 0.92f,
                )
            }
        }
    }
}
