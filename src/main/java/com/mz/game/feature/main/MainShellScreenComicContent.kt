/*
 * Shows the comic tab by handing ComicTabScreen the shell's shared MutableState holders and
 * callbacks that only write to them. Opening a work, an anime detail, the download browser or the
 * novel reader sets a value there and does not navigate. The tabSelected flag is worked out from
 * those same values, so any overlay left open keeps the tab inactive until its value is cleared.
 * Bottom padding is applied to the whole screen so it stays clear of the shell's bottom bar.
 */
package com.mz.game.feature.main

import android.content.Context

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.repository.ComicFavoriteRepository
import com.mz.game.data.repository.CopyMangaFavoriteRepository
import com.mz.game.data.repository.DongmanFavoriteRepository
import com.mz.game.feature.comic.ComicHubState
import com.mz.game.feature.comic.ComicTabScreen
import com.mz.game.feature.comic.aggregation.AggregationDownloadTab
import com.mz.game.feature.comic.aggregation.CopyNovelReaderNav
import com.mz.game.feature.comic.aggregation.DongmanNav
import com.mz.game.feature.home.HomeTabState

/**
 * The constructor keeps the caller's state holders as references, not copies of their values, so
 * each callback's write changes the shell's state directly.
 */
@Suppress("LongParameterList")
internal class MainShellScreenComicContent(
    private val homeTabState: HomeTabState,
    private val bottomPadding: Dp,
    private val comicHubState: ComicHubState,
    private val context: Context,
    private val comicFavoriteRepository: ComicFavoriteRepository,
    private val copyMangaFavoriteRepository: CopyMangaFavoriteRepository,
    private val dongmanFavoriteRepository: DongmanFavoriteRepository,
    private val selectedTab: MutableState<MainTab>,
    private val currentUser: MutableState<UserEntity>,
    private val selectedComicWorkId: MutableState<Long?>,
    private val dongmanRecommendations: MutableState<List<DongmanVideoItem>>,
    private val dongmanOverlayNav: MutableState<DongmanNav?>,
    private val aggregationDownloadTab: MutableState<AggregationDownloadTab>,
    private val showAggregationDownloads: MutableState<Boolean>,
    private val copyNovelReaderNav: MutableState<CopyNovelReaderNav?>
) {
    /**
     * This must run inside composition. It reads the .value of each state, so any change to those
     * states recomposes this content.
     */
    @Composable
    operator fun invoke() {
        // Example for tabSelected: if the Comic tab is selected but selectedComicWorkId holds 42,
        // the flag is false. If that id is null, the downloads flag is false and both navs are
        // null, the flag is true. onOpenAggregation always picks the JmComic download tab, while
        // onOpenSequentialBook uses the tab it is given. Anime recommendations are stored before
        // the detail nav.
        ComicTabScreen(
            // The 聚合 overlays the shell draws over this tab (detail and reader, downloads and their
            // readers, anime detail) make it count as not active, so back closes the top layer.
            tabSelected = selectedTab.value == MainTab.Comic && selectedComicWorkId.value == null &&
                !showAggregationDownloads.value && dongmanOverlayNav.value == null && copyNovelReaderNav.value == null,
            loggedIn = currentUser.value.isLoggedIn,
            isMember = currentUser.value.isMember,
            uiState = comicHubState,
            mediaPicksState = homeTabState.mediaPicks,
            onOpenComicWork = { selectedComicWorkId.value = it.id },
            onOpenDongmanDetail = { item, recs ->
                dongmanRecommendations.value = recs
                dongmanOverlayNav.value = DongmanNav.Detail(item.id, item.name)
            },
            onRefreshExtras = remember(homeTabState, context) {
                // Keyed remember keeps the same refresh callback across recompositions and builds
                // a new one only when homeTabState or context changes.
                MainShellScreenPrefetchExtras(homeTabState, context)
            },
            onOpenAggregation = {
                aggregationDownloadTab.value = AggregationDownloadTab.JmComic
                showAggregationDownloads.value = true
            },
            onOpenSequentialBook = { tab ->
                aggregationDownloadTab.value = tab
                showAggregationDownloads.value = true
            },
            onOpenCopyNovelReader = { nav -> copyNovelReaderNav.value = nav },
            comicFavoriteRepository = comicFavoriteRepository,
            copyMangaFavoriteRepository = copyMangaFavoriteRepository,
            dongmanFavoriteRepository = dongmanFavoriteRepository,
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = bottomPadding)
        )
    }
}
