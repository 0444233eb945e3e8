/*
 * Fetches the next page of works when a flow emits true and appends it to the hub state's cache
 * entry for the current tab, keyword and category. The loadingMore flag keeps requests from
 * overlapping, and a failed fetch shows an error toast. The flag is cleared in finally, so a
 * failure or cancellation does not block later loads.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.flow.FlowCollector

private class CopyMangaLoadMoreCollector(
    private val state: CopyMangaHubState,
    private val selectedTab: CopyMangaContentTab,
    private val appliedKeyword: String,
    private val selectedCategory: String,
    private val repository: CopyMangaRepository,
    private val context: Context
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False signals are ignored, and so is a true signal that arrives while a load is running.
        if (!value || state.loadingMore) return
        state.loadingMore = true
        try {
            val current = state.cacheFor(selectedTab, appliedKeyword, selectedCategory)
            // The stored offset is the last item's index, so the next page starts right after it.
            fetchWorksPage(appliedKeyword, selectedTab, repository, selectedCategory, offset = current.offset + 1)
                .onSuccess { page ->
                    state.updateCache(selectedTab, appliedKeyword, selectedCategory) { latest ->
                        // Skip works already present in the list
                        val existing = latest.items.map { it.pathWord }.toSet()
                        // The update works on the latest cache entry, not the earlier snapshot.
                        // Works whose pathWord is already listed are dropped. An empty page turns
                        // hasMore off even when the server reports more.
                        latest.copy(
                            items = latest.items + page.items.filterNot { it.pathWord in existing },
                            offset = page.offset,
                            hasMore = page.hasMore && page.items.isNotEmpty()
                        )
                    }
                }
                .onFailure { error ->
                    showErrorToast(context, error, error.message)
                }
        } finally {
            state.loadingMore = false
        }
    }
}
