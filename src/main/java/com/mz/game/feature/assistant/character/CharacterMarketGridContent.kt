/*
 * Renders the character market as a two-column lazy grid driven by state holders owned by the
 * caller. CharacterMarketGridContent sets up the grid and passes every holder on to buildCardGrid.
 * buildCardGrid shows a spinner, an empty message, or the cards followed by a load-more footer.
 * Tapping a card writes it into detail, and tapping edit writes it into editing, so the caller
 * reacts to those states.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.feature.assistant.AssistantChatSession

import kotlinx.coroutines.CoroutineScope

/**
 * Declared on BoxScope, so it can only be placed inside a Box, and the grid fills that Box.
 */
@Composable
internal fun BoxScope.CharacterMarketGridContent(
    gridState: LazyGridState,
    scope: CoroutineScope,
    session: AssistantChatSession,
    cards: SnapshotStateList<AiMarketCardDto>,
    loading: MutableState<Boolean>,
    mineOnly: MutableState<Boolean>,
    detail: MutableState<AiMarketCardDto?>,
    editing: MutableState<AiMarketCardDto?>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    hot: MutableState<Boolean>,
    query: MutableState<String>,
    category: MutableState<String>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String>,
    categories: MutableState<List<String>>,
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        // Only scope and session key the content; the states are read when the grid is built.
        content = remember<LazyGridScope.() -> Unit>(scope, session) {
            {
                buildCardGrid(
                    cards, loading, mineOnly, detail, editing, loadingMore, hasMore,
                    scope, session, hot, query, category, refreshing, error, categories,
                )
            }
        },
    )
}

/**
 * Picks one of three layouts from loading and cards. For example, loading true with no cards gives
 * a spinner, and loading false with no cards gives an empty message. Any non-empty list shows the
 * cards, even while loading is true.
 */
private fun LazyGridScope.buildCardGrid(
    cards: SnapshotStateList<AiMarketCardDto>,
    loading: MutableState<Boolean>,
    mineOnly: MutableState<Boolean>,
    detail: MutableState<AiMarketCardDto?>,
    editing: MutableState<AiMarketCardDto?>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    scope: CoroutineScope,
    session: AssistantChatSession,
    hot: MutableState<Boolean>,
    query: MutableState<String>,
    category: MutableState<String>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String>,
    categories: MutableState<List<String>>,
) {
    if (loading.value && cards.isEmpty()) {
        // maxLineSpan makes the item cover both columns, so it sits across the whole grid width.
        item(span = { GridItemSpan(maxLineSpan) }) {
            androidx.compose.foundation.layout.Box(
                Modifier.fillMaxWidth().padding(top = 48.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
        }
    } else if (cards.isEmpty()) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The empty message depends on mineOnly, so the filtered view of the user's own cards
            // reads differently from the full market.
            Text(
                if (mineOnly.value) "还没有上架卡片" else "暂无市场卡片",
                modifier = Modifier.padding(top = 48.dp),
                color = GameColors.TextSecondary,
            )
        }
    } else {
        // Card ids are the item keys, so they must be unique within cards, because lazy grids
        // reject duplicate keys. Stable keys also keep each item's state when cards are inserted
        // or removed.
        items(cards.size, key = { i -> cards[i].id }) { i ->
            val card = cards[i]
            CharacterMarketGridCard(
                card = card,
                onClick = remember(card) { { detail.value = card } },
                modifier = Modifier.fillMaxWidth(),
                onEdit = if (card.canEdit || card.mine) {
                    remember(card) { { editing.value = card } }
                } else {
                    null
                },
            )
        }
        // The footer appears while a page is being fetched or while more pages remain. When
        // hasMore is false and nothing is loading, the grid ends at the last card.
        if (loadingMore.value || hasMore.value) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                CharacterMarketLoadMoreFooter(
                    scope = scope,
                    session = session,
                    loadingMore = loadingMore,
                    cards = cards,
                    hot = hot,
                    query = query,
                    mineOnly = mineOnly,
                    category = category,
                    refreshing = refreshing,
                    loading = loading,
                    hasMore = hasMore,
                    error = error,
                    categories = categories,
                )
            }
        }
    }
}
