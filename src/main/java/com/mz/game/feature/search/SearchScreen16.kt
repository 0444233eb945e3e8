/*
 * Renders the body of the search screen by picking one state from the applied query and the
 * caller's flags: the history panel, a spinner, an error text, an empty-result message, or a
 * two-column lazy grid of results. All state arrives as holders owned by the caller, so this
 * composable reads them on each recomposition and writes back only through callbacks such as the
 * history actions. The grid lists the software section first, either collapsed to a poster row or
 * expanded into cards with a paging footer. Media sections follow in a fixed order, each added
 * only when its list is non-empty.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mz.game.data.local.SearchHistoryStore
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.hot.HotPostCard

/**
 * Most parameters are MutableState holders rather than plain values, so child composables and
 * callbacks can update the caller's state directly; hasAnyResults and hasMediaResults are computed
 * by the caller and only read here.
 */
@Composable
internal fun SearchScreen16(
    innerPadding: PaddingValues,
    searchInput: MutableState<String>,
    appliedQuery: MutableState<String>,
    stillBootstrapping: Boolean,
    hasAnyResults: Boolean,
    hasMediaResults: Boolean,
    history: MutableState<List<String>>,
    errorMessage: MutableState<String?>,
    games: MutableState<List<SoftwareDisplayItem>>,
    totalPages: MutableState<Int>,
    total: MutableState<Int>,
    softwareExpanded: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    media: MutableState<MediaSearchSections>,
    manualLoadMoreTrigger: MutableIntState,
    gridState: LazyGridState,
    onGameClick: (String) -> Unit,
    onHotPostClick: (String) -> Unit,
    onCopyComicClick: (CopyMangaWorkItem) -> Unit,
    onCopyNovelClick: (CopyMangaWorkItem) -> Unit,
    onJinmanClick: (ComicWorkDto) -> Unit,
    onDongmanClick: (DongmanVideoItem) -> Unit,
) {
    // The first matching branch wins, so the order is the priority: a blank query shows history
    // even if old results remain, and bootstrapping shows a spinner before any error or empty
    // message is considered.
    when {
        // isBlank treats a whitespace-only query as no query. Removing one entry reloads the list
        // from the store instead of filtering locally, so the panel shows whatever the store kept;
        // clearing sets the list to empty without reloading.
        appliedQuery.value.isBlank() ->
            SearchHistoryPanel(
                history = history.value,
                onSearch = { submitSearch(searchInput, appliedQuery, it) },
                onRemove = {
                    SearchHistoryStore.remove(it)
                    history.value = SearchHistoryStore.load()
                },
                onClear = {
                    SearchHistoryStore.clear()
                    history.value = emptyList()
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
            )
        stillBootstrapping ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        // An error is shown only when there is nothing to display; if some results exist, the
        // error is ignored and the grid renders what was found.
        errorMessage.value != null && !hasAnyResults ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                // The Elvis fallback is needed because the holder's value is read a second time
                // and cannot be smart-cast to non-null.
                Text(
                    errorMessage.value ?: "搜索失败",
                    color = MaterialTheme.colorScheme.error,
                )
            }
        // Reached only with no error and no results, so this is the plain empty state, with the
        // applied query quoted in the message.
        !hasAnyResults ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "未找到「${appliedQuery.value}」相关结果",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        else ->
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                state = gridState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The software section appears only when games were loaded. Fixed keys such as
                // this header key, plus prefixed per-item keys, keep every key in the grid unique
                // across sections.
                if (games.value.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }, key = "software-header") {
                        with(SoftwareSectionHeader(
                            totalPages = totalPages,
                            total = total,
                            games = games,
                            softwareExpanded = softwareExpanded,
                        )) { invoke() }
                    }
                    // When expanded, every loaded game gets its own single-column card, followed
                    // by a full-width footer that receives the loading flag, the has-more flag and
                    // the manual load-more trigger. When collapsed, the games are shown as one
                    // full-width poster row instead.
                    if (softwareExpanded.value) {
                        // The list is read once so the items call and its key lambda work on the
                        // same snapshot.
                        val list = games.value
                        items(
                            list,
                            key = { "sw-${it.id}" },
                        ) { game -> SearchResultGridCard(item = game, onClick = GameClickCallback(onGameClick, game)) }
                        item(span = { GridItemSpan(maxLineSpan) }, key = "software-footer") {
                            SearchLoadingFooter(loadingMore, hasMore, manualLoadMoreTrigger)(this)
                        }
                    } else {
                        item(span = { GridItemSpan(maxLineSpan) }, key = "software-row") {
                            SearchGamePosterRowItem(onGameClick, games)(this)
                        }
                        // The expand hint appears when more pages remain or more than six games
                        // are loaded. For example, four games with hasMore false give no hint,
                        // while seven games show it even when hasMore is false.
                        if (hasMore.value || games.value.size > 6) {
                            item(span = { GridItemSpan(maxLineSpan) }, key = "software-expand-hint") {
                                with(ShowMoreButton(softwareExpanded, hasMore)) { invoke() }
                            }
                        }
                    }
                }

                // The media placeholder shows only while media is still loading and no media
                // section has content yet; once any media result arrives, it is dropped.
                if (media.value.loading && !hasMediaResults) {
                    item(span = { GridItemSpan(maxLineSpan) }, key = "media-loading") {
                        MediaLoading()
                    }
                }

                if (media.value.hotPosts.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }, key = "hot-header") {
                        with(HotSectionHeader(media)) { invoke() }
                    }
                    val hotPosts = media.value.hotPosts
                    // Unlike the game cards, each hot post spans the full row width. Attachment
                    // clicks are routed to NoOpAction.
                    items(
                        hotPosts,
                        key = { "hot-${it.id}" },
                        span = { GridItemSpan(maxLineSpan) },
                    ) { post ->
                        HotPostCard(
                            post = post,
                            onClick = HotPostClickAction(onHotPostClick, post),
                            onAttachmentClick = NoOpAction,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // Each of the remaining media sources adds a full-width header and one full-width
                // row, in this order: copyComics, copyNovels, jinman, anime. A section is skipped
                // entirely when its list is empty.
                if (media.value.copyComics.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }, key = "copy-comic-header") {
                        with(CopyComicsHeader(media)) { invoke() }
                    }
                    item(span = { GridItemSpan(maxLineSpan) }, key = "copy-comic-row") {
                        SearchCopyComicsGridItem(onCopyComicClick, media)(this)
                    }
                }

                if (media.value.copyNovels.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }, key = "copy-novel-header") {
                        SearchCopyNovelsHeader(media)(this)
                    }
                    item(span = { GridItemSpan(maxLineSpan) }, key = "copy-novel-row") {
                        SearchCopyNovelsGridItem(onCopyNovelClick, media)(this)
                    }
                }

                if (media.value.jinman.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }, key = "jinman-header") {
                        SearchJinmanHeader(media)(this)
                    }
                    item(span = { GridItemSpan(maxLineSpan) }, key = "jinman-row") {
                        SearchJinmanGridItem(onJinmanClick, media)(this)
                    }
                }

                // Anime is the last section, so it ends the grid whenever its list is non-empty.
                if (media.value.anime.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }, key = "anime-header") {
                        SearchAnimeHeader(media)(this)
                    }
                    item(span = { GridItemSpan(maxLineSpan) }, key = "anime-row") {
                        SearchAnimeGridItem(onDongmanClick, media)(this)
                    }
                }
            }
    }
}
