/*
 * Hosts the comic tab by reading navigation from one shared ComicHubState and switching between
 * the source picker and three source sub-screens (JMAN, DONGMAN, COPY_MANGA). Every move between
 * screens is a write to that state's fields (selectedAggregationSource, copyMangaNav, dongmanNav),
 * and the when-blocks below recompose from them. The helper functions at the end make the same
 * writes for back presses and for picks from the home media list. Keyed LaunchedEffects rerun side
 * work whenever the tab flag, the source or a nav value changes. backToSourcePicker is the one
 * path that resets all nav fields together.
 */
package com.mz.game.feature.comic

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.copymanga.CopyNovelWorkDetail
import com.mz.game.data.remote.dongman.DongmanApiClient
import com.mz.game.data.remote.dongman.DongmanChannel
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.data.remote.dto.ExternalHubCatalog
import com.mz.game.data.remote.dto.ExternalSortOptionDto
import com.mz.game.data.repository.ComicFavoriteRepository
import com.mz.game.data.repository.ComicRepository
import com.mz.game.data.repository.CopyMangaFavoriteRepository
import com.mz.game.data.repository.DongmanFavoriteRepository
import com.mz.game.data.repository.ExternalResourceRepository
import com.mz.game.feature.comic.aggregation.AggregationDownloadTab
import com.mz.game.feature.comic.aggregation.AggregationSubScreenShell
import com.mz.game.feature.comic.aggregation.ComicAggregationSelectScreen
import com.mz.game.feature.comic.aggregation.ComicAggregationSource
import com.mz.game.feature.comic.aggregation.CopyMangaContentTab
import com.mz.game.feature.comic.aggregation.CopyMangaDetailScreen
import com.mz.game.feature.comic.aggregation.CopyMangaHubScreen
import com.mz.game.feature.comic.aggregation.CopyMangaNav
import com.mz.game.feature.comic.aggregation.CopyMangaReaderScreen
import com.mz.game.feature.comic.aggregation.CopyNovelDetailScreen
import com.mz.game.feature.comic.aggregation.CopyNovelReaderNav
import com.mz.game.feature.comic.aggregation.DongmanCoreTestScreen
import com.mz.game.feature.comic.aggregation.DongmanHubScreen
import com.mz.game.feature.comic.aggregation.DongmanNav
import com.mz.game.feature.home.HomeMediaPickKind
import com.mz.game.feature.home.toAggregationTarget
import com.mz.game.feature.home.HomeMediaPicksState

/**
 * 漫画 Tab 根容器：源选择器，以及禁漫 / 拷贝漫画 / 动漫聚合各子页。
 */
@Composable
fun ComicTabScreen(
    tabSelected: Boolean,
    loggedIn: Boolean,
    isMember: Boolean,
    uiState: ComicHubState,
    onOpenComicWork: (ComicWorkDto) -> Unit,
    onOpenDongmanDetail: (DongmanVideoItem, List<DongmanVideoItem>) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
    /** 首页媒体库缓存列表；其中的动漫条目作为播放队列传给 [onOpenDongmanDetail]。 */
    mediaPicksState: HomeMediaPicksState = HomeMediaPicksState(),
    /** 源选择器显示时补拉首页媒体库（动漫 / 漫画 / 小说优选）。 */
    onRefreshExtras: suspend () -> Unit = {},
    refreshCopyMangaDownloads: suspend () -> Unit = {},
    /** 打开「已下载」（禁漫页签）。 */
    onOpenAggregation: (() -> Unit)? = null,
    /** 打开「已下载」的指定页签（拷贝漫画 / 拷贝小说）。 */
    onOpenSequentialBook: ((AggregationDownloadTab) -> Unit)? = null,
    onOpenCopyNovelReader: ((CopyNovelReaderNav) -> Unit)? = null,
    comicFavoriteRepository: ComicFavoriteRepository? = null,
    copyMangaFavoriteRepository: CopyMangaFavoriteRepository? = null,
    dongmanFavoriteRepository: DongmanFavoriteRepository? = null,
    externalResourceRepository: ExternalResourceRepository = remember { ExternalResourceRepository() },
    sourceCatalogRepository: ComicRepository = remember { ComicRepository() },
) {
    // The parameters are re-bound to local names, and the nav fields are read once here so that
    // the effect keys and the when-blocks below all see the same values during this composition.
    val state = uiState
    val isActiveTab = tabSelected
    val homeMediaPicks = mediaPicksState
    val onComicWorkClick = onOpenComicWork
    val onAnimeItemClick = onOpenDongmanDetail
    val onCopyMangaDownloadTabChange = onOpenSequentialBook
    val coroutineScope = rememberCoroutineScope()
    val selectedAggregationSource = state.selectedAggregationSource
    val copyMangaHubState = state.copyMangaHubState
    val copyMangaNav = state.copyMangaNav
    val dongmanHubState = state.dongmanHubState
    val dongmanNav = state.dongmanNav

    // The state object, not its value, is remembered and passed on, so loadComicSortOptions and
    // ComicTabScreenBody write and read the same list. It starts with the fallback catalog's sort
    // options, or an empty list when those are null, so options exist before any load finishes.
    val sortOptionsState = remember {
        mutableStateOf<List<ExternalSortOptionDto>>(
            ExternalHubCatalog.getFallbackComicHub().sortOptions ?: emptyList(),
        )
    }
    val sortOptions by sortOptionsState

    // Because it is keyed on the tab flag and the source, the refresh runs each time the tab
    // becomes active while COPY_MANGA is selected, and each time COPY_MANGA is chosen on an active
    // tab. Any other combination relaunches the effect, which returns at once.
    LaunchedEffect(isActiveTab, selectedAggregationSource) {
        if (!isActiveTab || selectedAggregationSource != ComicAggregationSource.COPY_MANGA) return@LaunchedEffect
        refreshCopyMangaDownloads()
    }

    // Relaunched whenever the login or membership flag changes, and given the shared state along
    // with both flags.
    LaunchedEffect(loggedIn, isMember) {
        ApplyMemberProxyEligibility(state, loggedIn, isMember)
    }

    // Runs once per composition. On failure the fallback list stays.
    LaunchedEffect(Unit) {
        loadComicSortOptions(externalResourceRepository, sortOptionsState)
    }

    // 仅在已进入某个来源时拦截返回键，逐级退回；源选择器本身不拦截
    BackHandler(enabled = isActiveTab && selectedAggregationSource != null) {
        // The null branch only keeps the when exhaustive, because the handler is disabled whenever
        // no source is selected. JMAN has no inner nav level here, so one back press returns
        // straight to the picker.
        when (selectedAggregationSource) {
            ComicAggregationSource.COPY_MANGA -> handleCopyMangaBack(state)
            ComicAggregationSource.DONGMAN -> handleDongmanBack(state)
            ComicAggregationSource.JMAN -> backToSourcePicker(state)
            null -> Unit
        }
    }

    // The bottom bar shows only on the active tab, and only on the picker or when both nav stacks
    // are at Hub. For example, COPY_MANGA with copyMangaNav = ComicDetail gives false, and a null
    // source gives true. Both nav fields are checked whatever the selected source is.
    LaunchedEffect(isActiveTab, selectedAggregationSource, copyMangaNav, dongmanNav) {
        state.bottomBarVisible =
            isActiveTab &&
                (selectedAggregationSource == null ||
                    (copyMangaNav == CopyMangaNav.Hub && dongmanNav == DongmanNav.Hub))
    }

    // Called on every switch to this tab and on return to the source picker, not on leaving it.
    LaunchedEffect(isActiveTab, selectedAggregationSource) {
        ComicTabScreenEnsureMediaPicks(isActiveTab, selectedAggregationSource, onRefreshExtras)
    }
    // ProbeRestartEffect is a composable call placed among the effects and receives the tab flag
    // and the shared state.
    ProbeRestartEffect(isActiveTab, state)

    // The shell's back order asks the tab through aggregationBackHandler.
    LaunchedEffect(isActiveTab, selectedAggregationSource, copyMangaNav, dongmanNav) {
        // Relaunched on every nav change, so the handler registered for the shell always matches
        // the current level.
        ComicTabScreenUpdateAggregationBackHandler(isActiveTab, selectedAggregationSource, state, copyMangaNav, dongmanNav)
    }
    // Keyed on Unit, so it is set up once when this screen enters composition, and its dispose
    // runs only when the screen leaves.
    DisposableEffect(Unit) { AggregationBackHandlerDisposable(state) }

    // Probing starts only when all three conditions hold: the tab is active, JMAN is selected and
    // the node picker is shown. Because showNodePicker is a key, reopening the picker relaunches
    // the effect and starts probing again.
    LaunchedEffect(isActiveTab, state.showNodePicker, selectedAggregationSource) {
        if (!isActiveTab || selectedAggregationSource != ComicAggregationSource.JMAN || !state.showNodePicker) {
            return@LaunchedEffect
        }
        state.startNodeProbing(sourceCatalogRepository)
    }

    DisposableEffect(Unit) {
        // Restores the bar when this screen leaves composition, so a false value written by the
        // visibility effect above is not left behind for other screens.
        onDispose { state.bottomBarVisible = true }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // A null source shows the picker. Each source shell's onBack calls backToSourcePicker, so
        // the on-screen back button does the same reset as the system back key at the top level.
        when (selectedAggregationSource) {
            null -> {
                // Choosing COPY_MANGA or DONGMAN resets that source's nav to Hub, so a detail or
                // player left from an earlier visit is not shown. Choosing JMAN opens the node
                // picker instead.
                ComicAggregationSelectScreen(
                    onSourceSelected = { source ->
                        state.selectedAggregationSource = source
                        when (source) {
                            ComicAggregationSource.JMAN -> state.openNodePicker()
                            ComicAggregationSource.COPY_MANGA ->
                                state.copyMangaNav = CopyMangaNav.Hub
                            ComicAggregationSource.DONGMAN ->
                                state.dongmanNav = DongmanNav.Hub
                        }
                    },
                    mediaPicks = homeMediaPicks,
                    onMediaMoreClick = { kind -> openMediaMore(state, kind) },
                    onAnimeClick = { item -> openPickedAnime(state, onAnimeItemClick, homeMediaPicks, item) },
                    onComicClick = { item -> openPickedComic(state, item) },
                    onNovelClick = { item -> openPickedNovel(state, item) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            ComicAggregationSource.JMAN -> {
                // While the node picker is open the subtitle reads "选择线路". After that it shows the
                // chosen line's label, and "漫画" when that label is blank.
                val subtitle = if (state.showNodePicker) {
                    "选择线路"
                } else {
                    state.selectedLineLabel.ifBlank { "漫画" }
                }
                AggregationSubScreenShell(
                    title = "禁漫天堂",
                    onBack = { backToSourcePicker(state) },
                    modifier = Modifier.fillMaxSize(),
                    subtitle = subtitle,
                ) {
                    // The line picker shows until a line is chosen, then the comic hub.
                    ComicTabScreenBody(
                        tabVisible = isActiveTab,
                        state = state,
                        scope = coroutineScope,
                        comicRepository = sourceCatalogRepository,
                        onComicWorkClick = onComicWorkClick,
                        onOpenDownloadsClick = { onOpenAggregation?.invoke() },
                        comicFavoriteRepository = comicFavoriteRepository,
                        sortOptionsState = sortOptionsState,
                    )
                }
            }
            ComicAggregationSource.DONGMAN -> {
                // Detail and Player render the same hub screen as Hub, only without the debug
                // button. Debug replaces the whole shell, and its own back returns to Hub.
                when (dongmanNav) {
                    DongmanNav.Hub ->
                        AggregationSubScreenShell(
                            title = "动漫聚合",
                            onBack = { backToSourcePicker(state) },
                            modifier = Modifier.fillMaxSize(),
                            subtitle = "搜索 · 列表",
                            trailing = {
                                TextButton(onClick = { state.dongmanNav = DongmanNav.Debug }) {
                                    Text("调试")
                                }
                            },
                        ) {
                            DongmanHubScreen(
                                state = dongmanHubState,
                                isActive = isActiveTab,
                                onAnimeItemClick = onAnimeItemClick,
                                favoriteRepository = dongmanFavoriteRepository,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    is DongmanNav.Detail, is DongmanNav.Player ->
                        AggregationSubScreenShell(
                            title = "动漫聚合",
                            onBack = { backToSourcePicker(state) },
                            modifier = Modifier.fillMaxSize(),
                            subtitle = "搜索 · 列表",
                        ) {
                            DongmanHubScreen(
                                state = dongmanHubState,
                                isActive = isActiveTab,
                                onAnimeItemClick = onAnimeItemClick,
                                favoriteRepository = dongmanFavoriteRepository,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    DongmanNav.Debug ->
                        DongmanCoreTestScreen(
                            onBack = { state.dongmanNav = DongmanNav.Hub },
                            modifier = Modifier.fillMaxSize(),
                        )
                }
            }
            ComicAggregationSource.COPY_MANGA -> {
                // nav is captured in a val so the smart casts in the branches can read pathWord
                // and the chapters.
                when (val nav = copyMangaNav) {
                    CopyMangaNav.Hub ->
                        AggregationSubScreenShell(
                            title = "拷贝漫画",
                            onBack = { backToSourcePicker(state) },
                            modifier = Modifier.fillMaxSize(),
                            subtitle = "漫画 · 小说",
                            trailing = {
                                TextButton(
                                    onClick = { onCopyMangaDownloadTabChange?.invoke(AggregationDownloadTab.CopyComic) },
                                ) {
                                    Text("下载")
                                }
                            },
                        ) {
                            // The hub state lives on the shared ComicHubState rather than in this
                            // branch, so it is still there when the user comes back from a detail
                            // screen. Taps move to a detail nav that carries only the item's
                            // pathWord.
                            CopyMangaHubScreen(
                                state = copyMangaHubState,
                                tabVisible = isActiveTab,
                                favoriteRepository = copyMangaFavoriteRepository,
                                onComicClick = { item ->
                                    state.copyMangaNav = CopyMangaNav.ComicDetail(item.pathWord)
                                },
                                onNovelClick = { item ->
                                    state.copyMangaNav = CopyMangaNav.NovelDetail(item.pathWord)
                                },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    is CopyMangaNav.ComicDetail ->
                        CopyMangaDetailScreen(
                            pathWord = nav.pathWord,
                            onBackClick = { state.copyMangaNav = CopyMangaNav.Hub },
                            onChapterClick = { detail: CopyMangaWorkDetail, chapter: CopyMangaChapter ->
                                state.copyMangaNav = CopyMangaNav.ComicReader(
                                    pathWord = detail.pathWord,
                                    chapter = chapter,
                                    chapters = detail.chapters,
                                )
                            },
                            modifier = Modifier.fillMaxSize(),
                            favoriteRepository = copyMangaFavoriteRepository,
                            onDownloadClick = {
                                onCopyMangaDownloadTabChange?.invoke(AggregationDownloadTab.CopyComic)
                            },
                        )
                    is CopyMangaNav.ComicReader ->
                        CopyMangaReaderScreen(
                            pathWord = nav.pathWord,
                            chapter = nav.chapter,
                            chapters = nav.chapters,
                            onBack = { state.copyMangaNav = CopyMangaNav.ComicDetail(nav.pathWord) },
                            onNavigateChapter = { chapter ->
                                state.copyMangaNav = nav.copy(chapter = chapter)
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    is CopyMangaNav.NovelDetail ->
                        CopyNovelDetailScreen(
                            pathWord = nav.pathWord,
                            onBackClick = { state.copyMangaNav = CopyMangaNav.Hub },
                            onChapterClick = { detail: CopyNovelWorkDetail, chapter: CopyMangaChapter ->
                                onOpenCopyNovelReader?.invoke(
                                    CopyNovelReaderNav(
                                        pathWord = detail.pathWord,
                                        bookTitle = detail.title,
                                        chapter = chapter,
                                        chapters = detail.chapters,
                                    ),
                                )
                            },
                            modifier = Modifier.fillMaxSize(),
                            onDownloadClick = {
                                onCopyMangaDownloadTabChange?.invoke(AggregationDownloadTab.CopyNovel)
                            },
                            favoriteRepository = copyMangaFavoriteRepository,
                        )
                }
            }
        }
    }
}

/**
 * Both nav stacks are reset whatever source was active, and the node selection is cleared, so the
 * next visit to any source starts at its top level.
 */
internal fun backToSourcePicker(hubState: ComicHubState) {
        hubState.selectedAggregationSource = null
        hubState.copyMangaNav = CopyMangaNav.Hub
        hubState.dongmanNav = DongmanNav.Hub
        hubState.clearNodeSelection()
}

private fun openMediaMore(hubState: ComicHubState, kind: HomeMediaPickKind) {
    // Only the first component of toAggregationTarget is used, as the source to open. The kind
    // then decides which hub tab or channel is preset.
    val (sourceId, _) = toAggregationTarget(kind)
    hubState.selectedAggregationSource = sourceId
    when (kind) {
        HomeMediaPickKind.Comic -> {
            hubState.copyMangaHubState.selectedTab = CopyMangaContentTab.Comic
            hubState.copyMangaNav = CopyMangaNav.Hub
        }
        HomeMediaPickKind.Novel -> {
            hubState.copyMangaHubState.selectedTab = CopyMangaContentTab.Novel
            hubState.copyMangaNav = CopyMangaNav.Hub
        }
        HomeMediaPickKind.Anime -> {
            // Looks up the channel with id 20 in the default list and builds one with the same id
            // when it is absent. The channel is selected before the nav is set to Hub.
            val channel = DongmanApiClient.defaultChannels.find { it.id == 20 }
                ?: DongmanChannel(20, "日漫", 1)
            hubState.dongmanHubState.selectChannel(channel)
            hubState.dongmanNav = DongmanNav.Hub
        }
    }
}

/**
 * The hub tab is set to Comic along with the detail nav, so backing out of the detail lands on the
 * comic list rather than on whichever tab was last open.
 */
private fun openPickedComic(hubState: ComicHubState, item: CopyMangaWorkItem) {
    hubState.selectedAggregationSource = ComicAggregationSource.COPY_MANGA
    hubState.copyMangaHubState.selectedTab = CopyMangaContentTab.Comic
    hubState.copyMangaNav = CopyMangaNav.ComicDetail(item.pathWord)
}

/**
 * Same steps as openPickedComic, but for novels: the Novel tab and the NovelDetail nav.
 */
private fun openPickedNovel(hubState: ComicHubState, item: CopyMangaWorkItem) {
    hubState.selectedAggregationSource = ComicAggregationSource.COPY_MANGA
    hubState.copyMangaHubState.selectedTab = CopyMangaContentTab.Novel
    hubState.copyMangaNav = CopyMangaNav.NovelDetail(item.pathWord)
}

private fun openPickedAnime(
    hubState: ComicHubState,
    onAnimeItemClick: (DongmanVideoItem, List<DongmanVideoItem>) -> Unit,
    homeMediaPicks: HomeMediaPicksState,
    item: DongmanVideoItem,
) {
    // The Dongman hub is selected first, so the tab shows that hub behind whatever the callback
    // opens.
    hubState.selectedAggregationSource = ComicAggregationSource.DONGMAN
    hubState.dongmanNav = DongmanNav.Hub
    // The queue holds every anime pick's item in list order, and the clicked item is passed
    // alongside it. When the picks are empty, the queue is empty.
    val queue = homeMediaPicks.anime.map { it.item }
    onAnimeItemClick(item, queue)
}

/** 动漫子页返回 Hub；已在 Hub 时返回源选择器。 */
internal fun handleDongmanBack(hubState: ComicHubState) {
    // Debug, Detail and Player all collapse straight to Hub in one press. Only a press at Hub
    // leaves the source.
    when (hubState.dongmanNav) {
        DongmanNav.Hub -> backToSourcePicker(hubState)
        is DongmanNav.Detail, is DongmanNav.Player, DongmanNav.Debug ->
            hubState.dongmanNav = DongmanNav.Hub
    }
}

/** 逐级返回：章节阅读 → 详情 → 源选择器。 */
internal fun handleCopyMangaBack(hubState: ComicHubState) {
    // Leaving the reader rebuilds ComicDetail from the reader's own pathWord, so the same work's
    // detail is shown again. Both detail screens return to Hub, which keeps the hub tab set
    // earlier.
    when (val nav = hubState.copyMangaNav) {
        CopyMangaNav.Hub -> backToSourcePicker(hubState)
        is CopyMangaNav.ComicReader -> hubState.copyMangaNav = CopyMangaNav.ComicDetail(nav.pathWord)
        is CopyMangaNav.ComicDetail,
        is CopyMangaNav.NovelDetail,
        -> hubState.copyMangaNav = CopyMangaNav.Hub
    }
}
