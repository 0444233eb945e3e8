/*
 * Reacts to a stream of "need more" signals by appending the next page for a fixed platform and
 * category. The shared loading flag keeps one append at a time. The offset of each new page comes
 * from the cache entry for this key.
 */
package com.mz.game.feature.recommend

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mz.game.data.repository.SoftwareRepository
import kotlinx.coroutines.flow.FlowCollector

/** Loads the next page when asked and no load is running; the loading flag is cleared afterwards. */
private class SoftwareCategoryBrowseLoadMoreCollector(
    private val platform: RecommendPlatformFilter,
    private val categoryId: String?,
    private val loadingMoreState: MutableState<Boolean>,
    private val caches: SnapshotStateMap<String, CategoryBrowseCache>,
    private val selectedPlatformState: MutableState<RecommendPlatformFilter>,
    private val selectedCategoryIdState: MutableState<String?>,
    private val browseAllowed: Boolean,
    private val softwareRepository: SoftwareRepository,
    private val context: Context,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val need = value
        // False signals are ignored, so only true values trigger a load.
        if (!need) return
        // A signal that arrives while a load is running is dropped, not queued.
        if (loadingMoreState.value) return
        // The flag is set before the suspending load, so any signal emitted during it returns at
        // the check above.
        loadingMoreState.value = true
        try {
            // The append starts at the cache's nextOffset for the captured platform and category.
            val c = cacheFor(caches, selectedPlatformState, selectedCategoryIdState, platform, categoryId)
            loadPage(
                browseAllowed = browseAllowed,
                softwareRepository = softwareRepository,
                caches = caches,
                selectedPlatformState = selectedPlatformState,
                selectedCategoryIdState = selectedCategoryIdState,
                context = context,
                platform = platform,
                categoryId = categoryId,
                offsetStart = c.nextOffset,
                append = true,
            )
        } finally {
            // Clearing in finally means an exception or a cancellation in loadPage cannot leave
            // further loads blocked.
            loadingMoreState.value = false
        }
    }
}
