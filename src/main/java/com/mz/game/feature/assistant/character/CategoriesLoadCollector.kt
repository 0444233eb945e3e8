/*
 * Turns every emission of a list of strings into a full load of the character market pane. emit
 * passes its twelve stored state holders, unchanged, to characterMarketPaneLoad with reset set to
 * true. The holders are Compose snapshot state, so whatever that call writes to them is what
 * composables reading the same holders see.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.feature.assistant.AssistantChatSession
import kotlinx.coroutines.flow.FlowCollector

internal class CategoriesLoadCollector(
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
) : FlowCollector<List<String>> {
    /**
     * The emitted list is not passed on, so an empty list or a repeat of the previous list leads
     * to the same reset load as any other value.
     */
    override suspend fun emit(value: List<String>) {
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
            reset = true,
        )
    }
}
