/*
 * Renders a full-width "load more" button as a lazy list item that asks loadDrafts for further
 * drafts, using the same query, filter and status states the rest of the screen holds. Clicking
 * launches a coroutine in the given scope and passes every shared state holder to loadDrafts,
 * which updates drafts, the loading flags, error and hasMore. The button is disabled while
 * loadingMore is true, and its label switches to the busy text.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.feature.assistant.AssistantChatSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All fields are state holders owned by the caller; this class itself reads only loadingMore and
 * passes the rest through unchanged.
 */
internal class LoadMoreItem(
    private val scope: CoroutineScope,
    private val session: AssistantChatSession,
    private val loadingMore: MutableState<Boolean>,
    private val drafts: SnapshotStateList<AiMarketDraftDto>,
    private val hot: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val mineOnly: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val hasMore: MutableState<Boolean>,
) {
    /**
     * Declared as a LazyItemScope extension, so it can only be called inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        OutlinedButton(
            onClick = {
                scope.launch {
                    // reset = false marks this call as a follow-up load rather than a fresh one.
                    // Nothing here sets loadingMore, so repeated taps are blocked only once that
                    // flag is raised during the call.
                    loadDrafts(
                        drafts = drafts,
                        session = session,
                        hot = hot,
                        query = query,
                        mineOnly = mineOnly,
                        loading = loading,
                        loadingMore = loadingMore,
                        error = error,
                        hasMore = hasMore,
                        reset = false,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loadingMore.value,
        ) { Text(if (loadingMore.value) "加载中…" else "加载更多") }
    }
}
