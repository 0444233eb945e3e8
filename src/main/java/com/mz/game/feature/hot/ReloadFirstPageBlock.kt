/*
 * Coroutine body that reloads the feed from the start. It calls loadPage for page 1 with the same
 * shared Compose state that LoadNextPageBlock uses.
 */
package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import kotlinx.coroutines.CoroutineScope

private class ReloadFirstPageBlock(
    private val repository: HotPostRepository,
    private val softwareId: String,
    private val authorUserId: String,
    private val loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
    private val tab: androidx.compose.runtime.MutableState<String>,
    private val posts: androidx.compose.runtime.MutableState<List<HotPostDto>>,
    private val page: MutableIntState,
    private val hasMore: androidx.compose.runtime.MutableState<Boolean>,
    private val context: Context,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Unlike LoadNextPageBlock, the target here is fixed at 1 rather than page + 1, merge is
        // false instead of true, and syncPageFromTarget is passed as true. The current page value
        // therefore has no effect on which page is fetched.
        loadPage(repository = repository,
            softwareId = softwareId,
            authorUserId = authorUserId,
            loadingMore = loadingMore,
            loading = loading,
            refreshing = refreshing,
            tab = tab,
            posts = posts,
            page = page,
            hasMore = hasMore,
            context = context,
            targetPage = 1,
            merge = false,
            syncPageFromTarget = true)
    }

}
