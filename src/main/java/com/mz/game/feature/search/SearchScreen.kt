package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import com.mz.game.data.local.SearchHistoryStore
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.data.repository.ComicRepository
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.data.repository.DongmanRepository
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** 每次请求的软件条数。 */
private const val SEARCH_PAGE_SIZE = 20

/** 每次提交搜索加一，相同查询再次提交时也会重新加载。 */
private val searchSubmitCount = mutableIntStateOf(0)

/**
 * 全局搜索：顶栏输入框，正文为历史记录或分区结果（软件、热点、漫画、小说、动漫）。
 * 软件区展开后滚到底部或点「加载更多」按偏移继续加载。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    initialQuery: String,
    onBack: () -> Unit,
    onGameClick: (String) -> Unit,
    onHotPostClick: (String) -> Unit,
    onCopyComicClick: (CopyMangaWorkItem) -> Unit,
    onCopyNovelClick: (CopyMangaWorkItem) -> Unit,
    onJinmanClick: (ComicWorkDto) -> Unit,
    onDongmanClick: (DongmanVideoItem) -> Unit,
    modifier: Modifier = Modifier,
    softwareRepository: SoftwareRepository = remember { SoftwareRepository() },
    hotPostRepository: HotPostRepository = remember { HotPostRepository() },
    comicRepository: ComicRepository = remember { ComicRepository() },
    dongmanRepository: DongmanRepository = remember { DongmanRepository() },
    copyMangaRepository: CopyMangaRepository = remember { CopyMangaRepository() },
) {
    val context = LocalContext.current
    val searchInput = remember { mutableStateOf(initialQuery) }
    val appliedQuery = remember { mutableStateOf("") }
    val history = remember { mutableStateOf(SearchHistoryStore.load()) }
    val games = remember { mutableStateOf<List<SoftwareDisplayItem>>(emptyList()) }
    val total = remember { mutableStateOf(0) }
    val currentPage = remember { mutableStateOf(0) }
    val totalPages = remember { mutableStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val initialLoading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val nextOffset = remember { mutableStateOf(0) }
    val softwareExpanded = remember { mutableStateOf(false) }
    val media = remember { mutableStateOf(MediaSearchSections()) }
    val manualLoadMoreTrigger = remember { mutableIntStateOf(0) }
    val gridState = rememberLazyGridState()
    val focusRequester = remember { FocusRequester() }

    // A query handed in by the opener (for example a tag) is searched at once.
    LaunchedEffect(initialQuery) {
        if (initialQuery.isNotBlank()) submitSearch(searchInput, appliedQuery, initialQuery)
    }

    LaunchedEffect(appliedQuery.value, searchSubmitCount.intValue) {
        history.value = SearchHistoryStore.load()
        val query = appliedQuery.value
        if (query.isBlank()) return@LaunchedEffect
        games.value = emptyList()
        total.value = 0
        totalPages.value = 0
        hasMore.value = false
        nextOffset.value = 0
        softwareExpanded.value = false
        media.value = MediaSearchSections(loading = true)
        coroutineScope {
            searchLoad(
                softwareRepository, appliedQuery, games, total, currentPage, totalPages, hasMore,
                errorMessage, initialLoading, loadingMore, nextOffset, media,
                copyMangaRepository, hotPostRepository, comicRepository, dongmanRepository, context,
            )
        }
    }

    val collector = remember(softwareRepository) {
        SearchNextOffsetCollector(
            nextOffset, softwareRepository, appliedQuery, games, total, currentPage,
            totalPages, hasMore, errorMessage, initialLoading, loadingMore,
        )
    }
    // In the expanded grid, reaching the last rows loads the next page.
    LaunchedEffect(gridState, collector) {
        snapshotFlow {
            val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            softwareExpanded.value && hasMore.value && !loadingMore.value && !initialLoading.value &&
                lastVisible >= gridState.layoutInfo.totalItemsCount - 2
        }
            .distinctUntilChanged()
            .collect(collector)
    }
    LaunchedEffect(manualLoadMoreTrigger.intValue) {
        if (manualLoadMoreTrigger.intValue > 0) collector.emit(true)
    }

    val hasMediaResults = media.value.let {
        it.hotPosts.isNotEmpty() || it.copyComics.isNotEmpty() || it.copyNovels.isNotEmpty() ||
            it.jinman.isNotEmpty() || it.anime.isNotEmpty()
    }
    val hasAnyResults = games.value.isNotEmpty() || hasMediaResults

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { SearchFieldContent(focusRequester, searchInput, appliedQuery)() },
                navigationIcon = { BackButtonContent(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
    ) { innerPadding ->
        SearchScreen16(
            innerPadding = innerPadding,
            searchInput = searchInput,
            appliedQuery = appliedQuery,
            stillBootstrapping = initialLoading.value && !hasAnyResults,
            hasAnyResults = hasAnyResults,
            hasMediaResults = hasMediaResults,
            history = history,
            errorMessage = errorMessage,
            games = games,
            totalPages = totalPages,
            total = total,
            softwareExpanded = softwareExpanded,
            loadingMore = loadingMore,
            hasMore = hasMore,
            media = media,
            manualLoadMoreTrigger = manualLoadMoreTrigger,
            gridState = gridState,
            onGameClick = onGameClick,
            onHotPostClick = onHotPostClick,
            onCopyComicClick = onCopyComicClick,
            onCopyNovelClick = onCopyNovelClick,
            onJinmanClick = onJinmanClick,
            onDongmanClick = onDongmanClick,
        )
    }
}

/**
 * 提交搜索：[query]（默认为输入框内容）去掉首尾空白后写回输入框并成为生效的查询，非空时记入搜索历史。
 */
internal fun submitSearch(
    searchInput: MutableState<String>,
    appliedQuery: MutableState<String>,
    query: String = searchInput.value,
) {
    val trimmed = query.trim()
    searchInput.value = trimmed
    appliedQuery.value = trimmed
    searchSubmitCount.intValue++
    if (trimmed.isNotEmpty()) SearchHistoryStore.add(trimmed)
}

/**
 * 按 [offset] 拉一页软件搜索结果。[append] 为 false 时替换列表（新搜索），为 true 时去重追加（下一页），
 * 追加在加载中或已无更多时不发请求。期间查询变了的结果丢弃。
 */
internal suspend fun loadSoftwarePage(
    repository: SoftwareRepository,
    appliedQuery: MutableState<String>,
    games: MutableState<List<SoftwareDisplayItem>>,
    total: MutableState<Int>,
    currentPage: MutableState<Int>,
    totalPages: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    initialLoading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    nextOffset: MutableState<Int>,
    offset: Int,
    append: Boolean,
) {
    val query = appliedQuery.value.trim()
    if (query.isEmpty()) return
    if (append) {
        if (loadingMore.value || initialLoading.value || !hasMore.value) return
        loadingMore.value = true
    } else {
        initialLoading.value = true
        errorMessage.value = null
    }
    try {
        repository.fetchSoftwareList(query = query, limit = SEARCH_PAGE_SIZE, offset = offset)
            .onSuccess { page ->
                if (appliedQuery.value.trim() != query) return
                games.value = if (append) (games.value + page.items).distinctBy { it.id } else page.items
                total.value = page.total
                currentPage.value = page.page
                totalPages.value = page.totalPages
                hasMore.value = page.hasMore
                nextOffset.value = offset + page.items.size
            }
            .onFailure { if (appliedQuery.value.trim() == query) errorMessage.value = it.message ?: "搜索失败" }
    } finally {
        if (append) loadingMore.value = false else initialLoading.value = false
    }
}
