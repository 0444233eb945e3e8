/*
 * Fetches the next page of works for a fixed category, sort and keyword, and merges it into the
 * matching cache in the shared state. The state's loadingMore flag keeps loads from overlapping
 * and is reset in finally, even when the fetch throws. loadMoreOnScroll builds a new collector for
 * each call and feeds it a single visibility value.
 */
package com.mz.game.feature.comic

import android.content.Context
import com.mz.game.data.repository.ComicRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.flow.FlowCollector

/** 监听加载更多请求，按当前筛选拉取下一页并合并缓存。 */
internal class LoadMoreCollector(
    private val state: ComicHubState,
    private val selectedCategoryId: String,
    private val selectedSortId: String,
    private val appliedKeyword: String,
    private val repository: ComicRepository,
    private val context: Context
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value, or a load that is already running, is ignored.
        if (!value || state.loadingMore) return
        state.loadingMore = true
        try {
            val cache = state.cacheFor(selectedCategoryId, selectedSortId, appliedKeyword)
            val qq = appliedKeyword.takeIf { it.isNotBlank() }
            // A non-blank keyword drops the category, so a keyword search sends a null categoryId
            // and is not narrowed to the selected category.
            val categoryId = selectedCategoryId.takeIf { it.isNotBlank() && appliedKeyword.isBlank() }
            val result = repository.fetchWorks(cache.currentPage + 1, selectedSortId, qq, categoryId)
            result.onSuccess { page ->
                state.updateCache(selectedCategoryId, selectedSortId, appliedKeyword) { current ->
                    val existing = current.items.map { it.id }.toSet()
                    // Ids that are already cached are skipped, so overlapping pages add no
                    // duplicates. hasMore also becomes false when a page comes back empty.
                    val appended = page.items.filter { it.id !in existing }
                    current.copy(
                        items = current.items + appended,
                        currentPage = page.page,
                        hasMore = page.hasMore && page.items.isNotEmpty()
                    )
                }
            }
            result.onFailure { e ->
                showErrorToast(context, e, e.message)
            }
        } finally {
            state.loadingMore = false
        }
    }
}

/** 列表滚到底部附近（[visible] 为 true）时按当前筛选加载下一页，见 [LoadMoreCollector]。 */
internal suspend fun loadMoreOnScroll(
    visible: Boolean,
    state: ComicHubState,
    categoryId: String,
    sortId: String,
    keyword: String,
    repository: ComicRepository,
    context: Context,
) {
    LoadMoreCollector(state, categoryId, sortId, keyword, repository, context).emit(visible)
}
