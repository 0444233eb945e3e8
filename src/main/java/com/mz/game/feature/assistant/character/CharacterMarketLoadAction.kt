/*
 * Wraps one reset load of the character market pane as a suspending function object. invoke hands
 * the twelve holders given at construction to characterMarketPaneLoad with reset set to true, the
 * same call that CharacterMarketReloadAction and CategoriesLoadCollector make.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.feature.assistant.AssistantChatSession
import kotlinx.coroutines.CoroutineScope

/**
 * Kotlin treats suspend (CoroutineScope) -> Unit and suspend CoroutineScope.() -> Unit as
 * interchangeable, so an instance can be passed directly as a coroutine block, for example to
 * launch.
 */
internal class CharacterMarketLoadAction(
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
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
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
