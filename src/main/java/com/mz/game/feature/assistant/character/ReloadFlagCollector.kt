/*
 * Reacts to a boolean flow by loading the character market pane without a reset. Only true
 * emissions reach characterMarketPaneLoad, which receives the twelve stored holders and reset set
 * to false, whereas the other loaders here pass true.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.feature.assistant.AssistantChatSession
import kotlinx.coroutines.flow.FlowCollector

internal class ReloadFlagCollector(
    private val cards: SnapshotStateList<AiMarketCardDto>,
    private val session: AssistantChatSession,
    private val hot: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val mineOnly: MutableState<Boolean>,
    private val category: MutableState<String>,
    private val refreshing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val categories: MutableState<List<String>>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False emissions return at once, so the sequence true, false, true produces two loads.
        // Because emit suspends until the load returns, a flow collected without buffering
        // delivers its next value only after that.
        if (!value) return
        characterMarketPaneLoad(
            cards = cards,
            session = session,
            hot = hot,
            query = query,
            mineOnly = mineOnly,
            category = category,
            refreshing = refreshing,
            loading = loading,
            loadingMore = loadingMore,
            hasMore = hasMore,
            error = error,
            categories = categories,
            reset = false,
        )
    }
}
