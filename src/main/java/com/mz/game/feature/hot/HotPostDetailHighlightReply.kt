/*
 * Scrolls the reply list to the thread holding a highlighted reply and expands that thread; the
 * target item is the thread's position plus the header items before threads.
 */
package com.mz.game.feature.hot

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.HotReplyDto
import kotlinx.coroutines.delay

private suspend fun highlightReplyId(
    highlightReplyId: String?,
    suppressedHighlightExpandIds: SnapshotStateList<String>,
    expandedThreadIds: SnapshotStateList<String>,
    repliesLoadingState: MutableState<Boolean>,
    postState: MutableState<HotPostDto?>,
    repliesState: MutableState<List<HotReplyDto>>,
    listState: LazyListState,
) {
    // Both the loaded replies and the post are needed to group threads and count headers.
    if (repliesLoadingState.value || postState.value == null) return
    val markerId = highlightReplyId ?: return
    if (markerId.isBlank()) return
    suppressedHighlightExpandIds.clear()
    val threads = groupHotRepliesIntoThreads(repliesState.value)
    val threadIndex = threads.indexOfFirst { thread ->
        thread.root.id == markerId || thread.children.any { it.id == markerId }
    }
    // A marker matching no root or child reply leaves the list untouched.
    if (threadIndex < 0) return
    val threadRootId = threads[threadIndex].root.id
    if (threadRootId !in expandedThreadIds) expandedThreadIds.add(threadRootId)
    // List items placed before the first thread: two fixed headers plus optional image and file sections
    val headerBeforeThreads = 2 + (if (postState.value!!.images.isNotEmpty()) 1 else 0) + (if (postState.value!!.files.isNotEmpty()) 1 else 0)
    // Example: a post with images but no files has 3 headers, so thread index 2 scrolls to item 5.
    val target = headerBeforeThreads + threadIndex
    delay(80)
    runCatching { listState.animateScrollToItem(target.coerceAtLeast(0)) }
}
