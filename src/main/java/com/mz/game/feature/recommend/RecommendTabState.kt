/*
 * Holds the recommend tab's selections and loading flags as Compose state, and keeps a cache and a
 * grid scroll state for each view, keyed by a string built from browse mode, platform filter, sort
 * and category. cacheKey builds that key. cacheFor and gridStateFor create an entry the first time
 * a key is looked up, and updateCache swaps in a transformed cache. Every keyed call defaults to
 * the current selections, so changing a selection changes which entry is read.
 */
package com.mz.game.feature.recommend

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mz.game.data.remote.dto.SoftwareCategoryDto

class RecommendTabState {
    var browseMode by mutableStateOf(RecommendBrowseMode.Featured)
    var selectedPlatformFilter by mutableStateOf(RecommendPlatformFilter.ALL)
    var selectedSort by mutableStateOf(RecommendSortFilter.Latest)
    var selectedCategoryId by mutableStateOf<String?>(null)
    var categories by mutableStateOf<List<SoftwareCategoryDto>>(emptyList())
    var categoriesReady by mutableStateOf(false)
    var initialLoading by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)

    /**
     * Caches live in a snapshot map, so replacing an entry notifies readers. gridStates is a plain
     * map, so adding an entry does not, and it keeps each view's scroll position when switching
     * between views.
     */
    val categoryCaches: SnapshotStateMap<String, RecommendCategoryCache> = mutableStateMapOf()
    val gridStates: MutableMap<String, LazyGridState> = mutableMapOf()

    // Categories without the virtual platform entries.
    val contentCategories: List<SoftwareCategoryDto>
        get() = categories.filter { !SoftwarePlatformCategories.isVirtualPlatformCategory(it.id) }

    // A missing or blank category id falls back to "__all__".
    fun cacheKey(
        mode: RecommendBrowseMode = browseMode,
        platform: RecommendPlatformFilter = selectedPlatformFilter,
        sort: RecommendSortFilter = selectedSort,
        categoryId: String? = selectedCategoryId
    ): String = when (mode) {
        // Featured keys ignore the category id and category keys ignore the sort. For example,
        // Category with ALL and id "x" gives "category:ALL:x" for every sort.
        RecommendBrowseMode.Featured -> "featured:${platform.name}:${sort.name}"
        RecommendBrowseMode.Category -> "category:${platform.name}:${categoryId?.takeIf { it.isNotBlank() } ?: "__all__"}"
    }

    /**
     * The first lookup of a key stores a fresh empty cache, so later calls with the same key get
     * that same instance.
     */
    fun cacheFor(
        mode: RecommendBrowseMode = browseMode,
        platform: RecommendPlatformFilter = selectedPlatformFilter,
        sort: RecommendSortFilter = selectedSort,
        categoryId: String? = selectedCategoryId
    ): RecommendCategoryCache =
        categoryCaches.getOrPut(cacheKey(mode, platform, sort, categoryId)) { RecommendCategoryCache() }

    /**
     * Grid states follow the same keys as caches, so each cached list keeps its own scroll
     * position.
     */
    fun gridStateFor(
        mode: RecommendBrowseMode = browseMode,
        platform: RecommendPlatformFilter = selectedPlatformFilter,
        sort: RecommendSortFilter = selectedSort,
        categoryId: String? = selectedCategoryId
    ): LazyGridState =
        gridStates.getOrPut(cacheKey(mode, platform, sort, categoryId)) { LazyGridState() }

    fun updateCache(
        mode: RecommendBrowseMode = browseMode,
        platform: RecommendPlatformFilter = selectedPlatformFilter,
        sort: RecommendSortFilter = selectedSort,
        categoryId: String? = selectedCategoryId,
        transform: (RecommendCategoryCache) -> RecommendCategoryCache
    ) {
        val key = cacheKey(mode, platform, sort, categoryId)
        // transform gets the existing entry, or one that cacheFor has just inserted, and its
        // result replaces that entry under the same key.
        categoryCaches[key] = transform(cacheFor(mode, platform, sort, categoryId))
    }
}
