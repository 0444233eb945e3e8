/*
 * Marks the pane as refreshing and then runs a reset load. invoke sets the refreshing flag to true
 * and passes that same holder, with the other eleven, to characterMarketPaneLoad with reset set to
 * true.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.feature.assistant.AssistantChatSession
import kotlinx.coroutines.CoroutineScope

/**
 * The refreshing holder comes first in this constructor, unlike the other actions, so positional
 * construction must follow this order; the call below uses named arguments and does not depend on
 * it.
 */
internal class CharacterMarketRefreshAction(
    private val refreshing: MutableState<Boolean>,
    private val cards: SnapshotStateList<AiMarketCardDto>,
    private val session: AssistantChatSession,
    private val hot: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val mineOnly: MutableState<Boolean>,
    private val category: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val categories: MutableState<List<String>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is set before the call so the loader already sees true when it starts; this
        // class never sets it back to false.
        refreshing.value = true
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
