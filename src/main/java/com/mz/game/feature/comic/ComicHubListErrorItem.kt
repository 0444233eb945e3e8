/*
 * Renders the comic hub grid's inline list error and retries the list load. The message is the
 * state's listError, then the cached error message, then an empty string. Retry launches
 * reloadList in the given scope. reloadList hands off to loadAll when no works are loaded yet.
 * Otherwise it fetches state.nextPage of the current category and appends the results.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.data.repository.ComicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ComicHubListErrorItem(
    private val state: ComicHubState,
    private val currentCache: ComicListCache,
    private val scope: CoroutineScope,
    private val repository: ComicRepository,
    private val onWorkClick: (ComicWorkDto) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        val listError = state.listError ?: currentCache.errorMessage.orEmpty()
        ComicInlineMessage(
            title = "加载失败",
            message = listError,
            onRetryClick = {
                scope.launch { reloadList(repository, onWorkClick, true) }
            },
        )
    }

    private suspend fun reloadList(
        repository: ComicRepository,
        onWorkClick: (ComicWorkDto) -> Unit,
        refresh: Boolean,
    ) {
        // With no selected category the retry does nothing and leaves the loading flags untouched.
        val currentCategory = state.currentCategory ?: return
        // An empty workIds means there is nothing to append to, so a full load runs instead of
        // paging.
        if (state.workIds.isEmpty()) {
            loadAll(repository, onWorkClick, refresh)
            return
        }
        state.isListLoading.value = true
        state.listError = null
        repository.getCategoryPage(currentCategory.slug, state.nextPage, refresh = refresh)
            .onSuccess {
                state.apply {
                    nextPage = it.nextPage
                    hasMore = it.hasMore
                }
                state.listError = null
                applyList(it.works, onWorkClick, append = true)
            }
            .onFailure {
                state.listError = it.message ?: "加载漫画列表失败"
            }
        // Reached after either outcome, so the loading flag is cleared whether the page arrived or
        // failed.
        state.isListLoading.value = false
    }
}
