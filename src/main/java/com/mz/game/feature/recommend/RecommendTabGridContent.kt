/*
 * Renders the recommendation tab's two-column lazy grid as a composable lambda on BoxScope. The
 * class derives a first-load flag and an optional empty-state message from the browse mode, tab
 * state and current category cache. It then passes a remembered builder to LazyVerticalGrid. The
 * private extension fills the grid with the assistant entry, followed by exactly one of: a loading
 * indicator, an empty item, or game cards with an optional load-more footer.
 */
package com.mz.game.feature.recommend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 下拉刷新容器内的推荐网格内容，按 [activeKey] 区分不同列表。 */
internal class RecommendTabGridContent(
    private val browseMode: RecommendBrowseMode,
    private val state: RecommendTabState,
    private val currentCache: RecommendCategoryCache,
    private val activeKey: String,
    private val gridState: LazyGridState,
    private val onAssistantClick: () -> Unit,
    private val onGameClick: (String) -> Unit,
    private val selectedSort: RecommendSortFilter,
    private val refreshing: MutableState<Boolean>,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        // && binds tighter than ||, so this is true in Category mode while categories are not
        // ready, whatever the cache holds. Otherwise it is true only when initial loading is
        // running, the cache is unloaded and no refresh is active.
        val isFirstLoading = browseMode == RecommendBrowseMode.Category && !state.categoriesReady ||
            state.initialLoading && !currentCache.loaded && !refreshing.value
        // Branch order matters: an error is shown only when there are no games. If games are
        // cached, any error is ignored and the cards render.
        val emptyMessage = when {
            currentCache.error != null && currentCache.games.isEmpty() ->
                currentCache.error ?: "加载失败"
            currentCache.games.isEmpty() &&
                browseMode == RecommendBrowseMode.Category -> "该分类暂无已审核软件"
            currentCache.games.isEmpty() -> "暂无已审核通过的软件"
            else -> null
        }
        // Keying on activeKey discards remembered values when the list switches, so the builder is
        // recreated for the new list.
        key(activeKey) {
            // The builder lambda is rebuilt only when one of these inputs changes. refreshing
            // reaches it only through isFirstLoading.
            val builder = remember<LazyGridScope.() -> Unit>(onAssistantClick, isFirstLoading, emptyMessage, currentCache, onGameClick, browseMode, selectedSort, state) {
                {
                    gameGridItems(
                        loading = isFirstLoading,
                        emptyMessage = emptyMessage,
                        currentCache = currentCache,
                        state = state,
                        onAssistantClick = onAssistantClick,
                        onGameClick = onGameClick,
                        browseMode = browseMode,
                        selectedSort = selectedSort,
                    )
                }
            }
            // Two fixed columns: cards fill one cell each, while full-span items take both.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = builder,
            )
        }
    }
}

/**
 * 推荐网格条目：AI 入口，随后是加载中、空状态或游戏卡片列表。
 */
private fun LazyGridScope.gameGridItems(
    loading: Boolean,
    emptyMessage: String?,
    currentCache: RecommendCategoryCache,
    state: RecommendTabState,
    onAssistantClick: () -> Unit,
    onGameClick: (String) -> Unit,
    browseMode: RecommendBrowseMode,
    selectedSort: RecommendSortFilter,
) {
    /** 顶部 AI 助手入口，跨 2 列占满宽度。 */
    item(key = "ai-entry", span = { GridItemSpan(maxLineSpan) }) {
        AssistantEntry(onClick = onAssistantClick)
    }
    // Loading wins over the empty message, which can already be non-null while the cache has no
    // games.
    if (loading) {
        item(key = "recommend-loading", span = { GridItemSpan(maxLineSpan) }) {
            RecommendLoadingIndicator()
        }
    } else if (emptyMessage != null) {
        item(key = "recommend-empty", span = { GridItemSpan(maxLineSpan) }) {
            RecommendEmptyItem(
                message = emptyMessage,
                cache = currentCache,
            )
        }
    } else {
        /** 每张游戏卡片以游戏 id 作为 key。 */
        val games = currentCache.games
        // Game ids must be unique in the list, because Compose lazy layouts reject duplicate keys.
        items(
            count = games.size,
            key = { index -> games[index].id },
        ) { index ->
            RecommendGameItem(
                game = games[index],
                onClick = onGameClick,
                browseMode = browseMode,
                selectedSort = selectedSort,
            )
        }
        /**
         * 加载更多页脚：正在加载下一页或仍有更多数据时显示，
         * 使用全跨度（[GridItemSpan]（maxLineSpan））占满整行。
         */
        if (state.loadingMore || currentCache.hasMore) {
            // The footer stays visible while a page is loading, even after hasMore turns false.
            item(
                key = "load-more-footer",
                span = { GridItemSpan(maxLineSpan) },
            ) {
                LoadMoreFooter(state = state)
            }
        }
    }
}
