/*
 * Flow collector that turns a stream of booleans into next-page loads. Each true value launches a
 * LoadNextPageBlock in the given scope with the same shared state objects, and each false value is
 * ignored.
 */
package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class NextPageCollector(
    private val scope: CoroutineScope,
    private val page: MutableIntState,
    private val repository: HotPostRepository,
    private val softwareId: String,
    private val authorUserId: String,
    private val loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
    private val tab: androidx.compose.runtime.MutableState<String>,
    private val posts: androidx.compose.runtime.MutableState<List<HotPostDto>>,
    private val hasMore: androidx.compose.runtime.MutableState<Boolean>,
    private val context: Context,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // launch returns at once, so emit does not wait for the load to finish. Every true
        // emission starts its own coroutine, and each one reads the page value only when it begins
        // running.
        if (value) scope.launch(block = LoadNextPageBlock(
            page = page,
            repository = repository,
            softwareId = softwareId,
            authorUserId = authorUserId,
            loadingMore = loadingMore,
            loading = loading,
            refreshing = refreshing,
            tab = tab,
            posts = posts,
            hasMore = hasMore,
            context = context
        ))    }

}
