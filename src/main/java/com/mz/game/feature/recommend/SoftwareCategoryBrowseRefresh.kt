/*
 * Reloads the first page for the current selection. It resets that selection's cache entry and
 * then loads from offset zero, replacing the contents instead of appending. The refreshing flag is
 * up for the whole operation.
 */
package com.mz.game.feature.recommend

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mz.game.data.repository.SoftwareRepository

/** 清当前缓存后刷新首屏。 */
private class SoftwareCategoryBrowseRefresh(
    private val selectedPlatformState: MutableState<RecommendPlatformFilter>,
    private val selectedCategoryIdState: MutableState<String?>,
    private val refreshingState: MutableState<Boolean>,
    private val caches: SnapshotStateMap<String, CategoryBrowseCache>,
    private val browseAllowed: Boolean,
    private val softwareRepository: SoftwareRepository,
    private val context: Context,
) {
    suspend fun refresh() {
        // Both selections are read once, so the reset and the load target the same cache key even
        // if the selection changes while this suspends.
        val platform = selectedPlatformState.value
        val categoryId = selectedCategoryIdState.value
        refreshingState.value = true
        try {
            // The entry is replaced with a newly constructed CategoryBrowseCache before the load,
            // and nothing from the old entry is kept.
            updateCache(caches, selectedPlatformState, selectedCategoryIdState, platform, categoryId) {
                CategoryBrowseCache()
            }
            loadPage(
                browseAllowed = browseAllowed,
                softwareRepository = softwareRepository,
                caches = caches,
                selectedPlatformState = selectedPlatformState,
                selectedCategoryIdState = selectedCategoryIdState,
                context = context,
                platform = platform,
                categoryId = categoryId,
                offsetStart = 0,
                append = false,
            )
        } finally {
            // Runs even when the load throws or is cancelled, so the refresh indicator is always
            // cleared.
            refreshingState.value = false
        }
    }
}
