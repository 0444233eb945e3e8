/*
 * Shows a three-column Compose grid for browsing comic or novel works, with a search row, tabs,
 * category choices, and either the saved favorites or a paged list of results. All query and
 * loading state lives in CopyMangaHubState, and the screen's effects write into it. One effect
 * loads categories, one loads the first page, and one appends later pages when the grid nears its
 * end. Results are cached per (tab, keyword, category) triple, so each combination keeps its own
 * items and scroll position. fetchWorksPage picks the endpoint in a fixed order: keyword first,
 * then category, then the default listing.
 */
package com.mz.game.feature.comic.aggregation

import android.widget.Toast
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import com.mz.game.data.local.entity.CopyMangaFavoriteEntity
import com.mz.game.data.remote.copymanga.CopyMangaThemeCategory
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.copymanga.CopyMangaWorksPage
import com.mz.game.data.repository.CopyMangaFavoriteRepository
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.ui.component.ScrollToTopFab
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Each effect below returns at once while the tab is hidden or favorites are shown, so no network
 * work runs off-screen. The default repository is wrapped in remember, so recompositions reuse one
 * instance. With a null favoriteRepository, favoriteItems stays empty and the favorites view only
 * ever shows its empty item.
 */
@Composable
internal fun CopyMangaHubScreen(
    state: CopyMangaHubState,
    tabVisible: Boolean,
    onComicClick: (CopyMangaWorkItem) -> Unit,
    onNovelClick: (CopyMangaWorkItem) -> Unit,
    modifier: Modifier = Modifier,
    repository: CopyMangaRepository = remember { CopyMangaRepository() },
    favoriteRepository: CopyMangaFavoriteRepository? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selectedTab = state.selectedTab
    val appliedKeyword = state.appliedKeyword
    val selectedCategoryPathWord = state.selectedCategoryPathWord
    // Cache and grid state are looked up by the same triple, so going back to an earlier search or
    // category restores both its list and its scroll offset.
    val listCache = state.cacheFor(selectedTab, appliedKeyword, selectedCategoryPathWord)
    val listState = state.gridStateFor(selectedTab, appliedKeyword, selectedCategoryPathWord)
    // The enum name in lower case, e.g. Comic gives "comic", is the kind passed to
    // observeFavorites, so favorites are filtered per tab.
    val favoriteKind = selectedTab.name.lowercase()
    var favoriteItems by remember { mutableStateOf(emptyList<CopyMangaFavoriteEntity>()) }
    // derivedStateOf limits recomposition to the moments the boolean flips. Examples: index 7
    // gives true; index 1 with offset 300 gives true; index 1 with offset 200 gives false; index 0
    // always gives false.
    val showScrollToTop by remember(listState) {
        derivedStateOf {
            listState.firstVisibleItemIndex > 6 ||
                (listState.firstVisibleItemIndex > 0 && listState.firstVisibleItemScrollOffset > 280)
        }
    }

    // Keyed on repository and kind, so switching tabs cancels the old collection and starts a new
    // one. collect keeps running until the effect is cancelled.
    LaunchedEffect(favoriteRepository, favoriteKind) {
        if (favoriteRepository == null) return@LaunchedEffect
        favoriteRepository.observeFavorites(favoriteKind).collect { list ->
            favoriteItems = list
        }
    }

    // Keyed on visibility, tab and showFavorites, so changing keyword or category does not refetch
    // categories. It is skipped while favorites are shown.
    LaunchedEffect(tabVisible, selectedTab, state.showFavorites) {
        if (!tabVisible || state.showFavorites) return@LaunchedEffect
        loadCategories(state, repository)
    }
    // Fires whenever any part of the query changes. reloadList returns early for a cache already
    // marked loaded, so revisiting a combination does not refetch.
    LaunchedEffect(tabVisible, selectedTab, appliedKeyword, selectedCategoryPathWord, state.showFavorites) {
        if (!tabVisible || state.showFavorites) return@LaunchedEffect
        reloadList(state, appliedKeyword, selectedTab, repository, selectedCategoryPathWord)
    }

    // Load-more pager. It watches scroll position and loading flags, and fetches the next page
    // when the end of the grid comes into view.
    LaunchedEffect(tabVisible, selectedTab, appliedKeyword, selectedCategoryPathWord, state.showFavorites) {
        if (!tabVisible || state.showFavorites) return@LaunchedEffect
        // snapshotFlow re-runs this block whenever the state it reads changes. totalItemsCount
        // includes the header items. Example: with 30 grid items and the last visible index at 26,
        // 26 >= 26 is true.
        snapshotFlow {
            val cache = state.peekCacheFor(selectedTab, appliedKeyword, selectedCategoryPathWord)
            val reachEnd =
                !state.listLoading &&
                    !state.loadingMore &&
                    cache.hasMore &&
                    cache.items.isNotEmpty() &&
                    listState.layoutInfo.visibleItemsInfo.lastOrNull()?.let { lastVisible ->
                        lastVisible.index >= listState.layoutInfo.totalItemsCount - 4
                    } == true
            reachEnd
        }
            .distinctUntilChanged()
            .collect { shouldLoad ->
                if (shouldLoad &&
                    !state.loadingMore &&
                    state.peekCacheFor(selectedTab, appliedKeyword, selectedCategoryPathWord).hasMore
                ) {
                    // Set before the request so the predicate drops to false and the "load-more"
                    // footer item appears.
                    state.loadingMore = true
                    try {
                        // Requests the stored offset plus one, e.g. a cache at offset 0 asks for
                        // 1. The cache then stores whatever offset the returned page reports.
                        fetchWorksPage(appliedKeyword, selectedTab, repository, state.selectedCategoryPathWord, state.peekCacheFor(selectedTab, appliedKeyword, selectedCategoryPathWord).offset + 1)
                            .onSuccess { page ->
                                state.updateCache(selectedTab, appliedKeyword, selectedCategoryPathWord) { cache ->
                                    cache.copy(
                                        items = (cache.items + page.items).distinctBy { item -> item.pathWord },
                                        offset = page.offset,
                                        hasMore = page.hasMore,
                                    )
                                }
                            }
                            .onFailure { error ->
                                Toast.makeText(context, error.message ?: "加载更多失败", Toast.LENGTH_SHORT).show()
                            }
                    } finally {
                        // Runs on failure and on cancellation too, so the flag never stays stuck
                        // at true and blocks further paging.
                        state.loadingMore = false
                    }
                }
            }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // Headers take a full row with GridItemSpan(3). The 72dp bottom padding leaves room below
        // the last row of cards.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 72.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 搜索框 - 独立 item，不依赖列表数据
            item(key = "search", span = { GridItemSpan(3) }) {
                SearchItemContent(state, selectedTab)
            }

            // Tabs - 独立 item
            item(key = "tabs", span = { GridItemSpan(3) }) {
                TabsItemContent(selectedTab, state)
            }

            // 分类按钮 - 独立 item，只在需要时读取 categories
            if (!state.showFavorites && appliedKeyword.isBlank() && state.categories.isNotEmpty()) {
                item(key = "categories", span = { GridItemSpan(3) }) {
                    CategoriesItemContent(state, selectedCategoryPathWord)
                }
            }

            // 分类错误提示
            if (!state.showFavorites && state.categoriesError != null && state.categories.size <= 1) {
                item(key = "cat-error", span = { GridItemSpan(3) }) {
                    // The retry item is built with the scope, state and repository and invoked in
                    // the grid item scope.
                    with(CopyMangaHubRetryItem(scope, state, repository)) { invoke() }
                }
            }

            // 收藏或列表内容
            if (state.showFavorites) {
                if (favoriteItems.isEmpty()) {
                    item(key = "fav-empty", span = { GridItemSpan(3) }) {
                        FavoriteEmptyContent()
                    }
                } else {
                    // The key joins kind and pathWord, so the same work saved under both kinds
                    // still gets distinct keys.
                    items(favoriteItems, key = { "${it.kind}:${it.pathWord}" }) { favorite ->
                        FavoriteItemContent(favorite, selectedTab, onComicClick, onNovelClick)
                    }
                }
            } else {
                // Order matters. Loading or error content replaces the grid only while the cache
                // is empty, so cached cards stay visible during a reload or after a failed one.
                when {
                    state.listLoading && listCache.items.isEmpty() -> {
                        item(key = "loading", span = { GridItemSpan(3) }) { CopyMangaLoadingBanner() }
                    }
                    (state.listError != null || listCache.errorMessage != null) && listCache.items.isEmpty() -> {
                        item(key = "error", span = { GridItemSpan(3) }) {
                            CopyMangaHubListErrorItem(
                                state, listCache, scope, appliedKeyword, selectedTab, repository, selectedCategoryPathWord,
                            )(this)
                        }
                    }
                    // An empty result is shown only after a load has finished, so an empty list
                    // before the first request does not show this message.
                    listCache.loaded && listCache.items.isEmpty() -> {
                        item(key = "empty", span = { GridItemSpan(3) }) { CopyMangaHubEmptyItem(appliedKeyword)(this) }
                    }
                    else -> {
                        if (state.listLoading && listCache.items.isNotEmpty()) {
                            // Shown above the existing cards while a reload runs on a non-empty
                            // cache.
                            item(key = "refresh", span = { GridItemSpan(3) }) { RefreshingHint() }
                        }
                        // Cards are keyed by pathWord, which matches the deduplication done when
                        // appending pages.
                        items(listCache.items, key = { it.pathWord }) { workItem ->
                            WorkItemContent(workItem, selectedTab, onComicClick, onNovelClick)
                        }
                        if (state.loadingMore) {
                            item(key = "load-more", span = { GridItemSpan(3) }) { LoadMoreHint() }
                        }
                    }
                }
            }
        }
        // scrollToItem jumps to the search header without animation.
        ScrollToTopFab(
            visible = showScrollToTop,
            onClick = { scope.launch { listState.scrollToItem(0) } },
        )
    }
}

/**
 * Loads the theme categories for the current tab. It does nothing if the tab is already marked
 * loaded and categories are non-empty, unless forceReload is set.
 */
internal suspend fun loadCategories(
    state: CopyMangaHubState,
    repository: CopyMangaRepository,
    forceReload: Boolean = false,
) {
    // The tab is read from state when the call starts, and that same value is used for the fetch
    // and for marking the tab loaded.
    val tab = state.selectedTab
    if (!forceReload && state.categoriesLoadedFor(tab) && state.categories.isNotEmpty()) return
    state.categoriesLoading = true
    state.categoriesError = null
    try {
        val result = when (tab) {
            CopyMangaContentTab.Comic -> repository.fetchComicThemes()
            CopyMangaContentTab.Novel -> repository.fetchBookThemes()
        }
        result.onSuccess { categories ->
            state.categories = categories
            // Only a successful load marks the tab, so after a failure the next effect run tries
            // again.
            state.markCategoriesLoaded(tab)
            // Example: selected "x" with a new list that has no "x" resets the selection to blank.
            // That key change restarts the list effects with the default listing.
            if (state.selectedCategoryPathWord.isNotBlank() &&
                categories.none { it.pathWord == state.selectedCategoryPathWord }
            ) {
                state.selectedCategoryPathWord = ""
            }
        }.onFailure { error ->
            state.categoriesError = error.message
            // The fallback entry has an empty pathWord, which sends fetchWorksPage to its
            // no-category branch.
            state.categories = listOf(CopyMangaThemeCategory("", "全部"))
        }
    } finally {
        // Cleared in finally, so cancellation mid-request still ends the loading state.
        state.categoriesLoading = false
    }
}

/**
 * Keyword wins over category. Example: keyword "a" with category "b" searches for "a" and ignores
 * "b". With both blank, the newest comics or the book list are fetched. The Result is returned
 * unchanged.
 */
internal suspend fun fetchWorksPage(
    keyword: String,
    tab: CopyMangaContentTab,
    repository: CopyMangaRepository,
    category: String,
    offset: Int,
): Result<CopyMangaWorksPage> {
    return when {
        keyword.isNotBlank() -> when (tab) {
            CopyMangaContentTab.Comic -> repository.searchComics(keyword, offset)
            CopyMangaContentTab.Novel -> repository.searchBooks(keyword, offset)
        }
        category.isNotBlank() -> when (tab) {
            CopyMangaContentTab.Comic -> repository.fetchComicsByTheme(category, offset)
            CopyMangaContentTab.Novel -> repository.fetchBooksByTheme(category, offset)
        }
        else -> when (tab) {
            CopyMangaContentTab.Comic -> repository.fetchNewestComics(offset)
            CopyMangaContentTab.Novel -> repository.fetchBooks(offset)
        }
    }
}

/**
 * The fetch uses the passed keyword, tab and category, while cache writes use the key read from
 * state at entry. The screen passes the same values for both.
 */
internal suspend fun reloadList(
    state: CopyMangaHubState,
    keyword: String,
    tab: CopyMangaContentTab,
    repository: CopyMangaRepository,
    category: String,
    forceReload: Boolean = false,
) {
    val requestTab = state.selectedTab
    val requestKeyword = state.appliedKeyword
    val requestCategory = state.selectedCategoryPathWord
    if (forceReload) {
        // Replacing the cache with an empty one makes the grid show the loading banner instead of
        // stale cards.
        state.updateCache(requestTab, requestKeyword, requestCategory) { CopyMangaListCache() }
    } else if (state.cacheFor(requestTab, requestKeyword, requestCategory).loaded) {
        state.listLoading = false
        return
    }
    state.listLoading = true
    state.listError = null
    try {
        // Offset 0 is the first page. Its items replace the cached list rather than being
        // appended, and its offset and hasMore seed later paging.
        fetchWorksPage(keyword, tab, repository, category, 0)
            .onSuccess { page ->
                state.updateCache(requestTab, requestKeyword, requestCategory) { cache ->
                    cache.copy(
                        items = page.items,
                        offset = page.offset,
                        hasMore = page.hasMore,
                        loaded = true,
                        errorMessage = null,
                    )
                }
            }
            .onFailure { error ->
                state.listError = error.message
                state.updateCache(requestTab, requestKeyword, requestCategory) { cache ->
                    cache.copy(loaded = true, errorMessage = error.message)
                }
            }
    } finally {
        // Cleared in finally, so a cancelled or failed request cannot leave the banner or refresh
        // hint stuck.
        state.listLoading = false
    }
}

/**
 * Composes nothing for a null or blank URL. The modifier, and with it the card's aspect-ratio
 * space, is then not applied at all. CoverLoadingContent fills the slot until the image arrives.
 */
@Composable
fun CopyMangaCoverImage(
    coverUrl: String?,
    title: String?,
    modifier: Modifier = Modifier,
) {
    if (coverUrl.isNullOrBlank()) return
    val context = LocalContext.current
    val request = ImageRequest.Builder(context)
        .data(coverUrl)
        .crossfade(true)
        .build()
    SubcomposeAsyncImage(
        model = request,
        contentDescription = title,
        modifier = modifier,
        loading = { CoverLoadingContent() },
        success = { SubcomposeAsyncImageContent() },
        contentScale = ContentScale.Crop,
    )
}

/**
 * Stateless: the caller owns the text and reacts to the callbacks. The keyboard's search action
 * calls onSearch, and the bookmark icon is filled and tinted primary while favorites are shown.
 */
@Composable
internal fun CopyMangaSearchRow(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
    showFavorites: Boolean,
    onToggleFavorites: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // weight(1f) gives the field all the width the 36dp favorites toggle leaves over.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            textStyle = MaterialTheme.typography.bodySmall,
            placeholder = { Text(placeholder, style = MaterialTheme.typography.bodySmall) },
            leadingIcon = { SearchLeadingIcon() },
            trailingIcon = {
                if (value.isNotBlank()) {
                    // The clear button exists only while the text is non-blank, so an empty field
                    // has no trailing icon.
                    IconButton(onClick = onClear, modifier = Modifier.size(28.dp)) {
                        ClearIcon()
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
        IconButton(onClick = onToggleFavorites, modifier = Modifier.size(36.dp)) {
            Icon(
                imageVector = if (showFavorites) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                contentDescription = "收藏",
                modifier = Modifier.size(20.dp),
                tint = if (showFavorites) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
    }
}

/**
 * The card stacks a cover, a title of up to two lines, the pathWord in dimmed smaller text and the
 * author. The whole surface is clickable.
 */
@Composable
internal fun CopyMangaWorkCard(
    item: CopyMangaWorkItem,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = colors.surface,
        tonalElevation = 1.dp,
    ) {
        Column {
            CopyMangaCoverImage(
                coverUrl = item.coverUrl,
                title = item.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.75f)
                    .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)),
            )
            Column(modifier = Modifier.padding(6.dp)) {
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                    lineHeight = MaterialTheme.typography.labelSmall.lineHeight,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = item.pathWord,
                    color = colors.onSurfaceVariant.copy(alpha = 0.72f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    fontSize = MaterialTheme.typography.labelSmall.fontSize * 0.88f,
                )
                Spacer(modifier = Modifier.height(2.dp))
                // A null or blank author shows "未知作者".
                Text(
                    text = item.author?.takeIf(String::isNotBlank) ?: "未知作者",
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                    fontSize = MaterialTheme.typography.labelSmall.fontSize * 0.92f,
                )
            }
        }
    }
}

/**
 * Full-width spinner and caption shown while the first page loads into an empty cache.
 */
@Composable
internal fun CopyMangaLoadingBanner() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "加载拷贝漫画内容…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shows an icon, a title and a centred message. The action button, and the spacing above it,
 * appear only when onAction is non-null.
 */
@Composable
internal fun CopyMangaInlineMessage(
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
        Icon(Icons.Outlined.CloudOff, contentDescription = null, modifier = Modifier.size(32.dp))
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = message,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        if (onAction != null) {
            Spacer(modifier = Modifier.height(12.dp))
            TextButton(onClick = onAction) {
                InlineActionLabel()
            }
        }
    }
}
