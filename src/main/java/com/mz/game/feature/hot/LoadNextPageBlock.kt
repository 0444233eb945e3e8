/*
 * Coroutine body that asks for the page after the current one by handing the shared Compose state
 * to loadPage with merge set to true. The target is read from page when the block runs, not when
 * it is built.
 */
package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import kotlinx.coroutines.CoroutineScope

internal class LoadNextPageBlock(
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
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // For example, with page.intValue at 3 this requests page 4. syncPageFromTarget is not
        // passed, so loadPage's default applies; ReloadFirstPageBlock sets it to true.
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
            targetPage = page.intValue + 1,
            merge = true)
    }

}
