/*
 * Holds the hub screen's observable UI state: selected tab, search text, category, loading and
 * error flags. Loaded lists and grid scroll states are stored per key from copyMangaListCacheKey.
 * Switching tab, search or category therefore brings back that list's items and scroll position.
 * Helpers default their key parts to the current selection.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mz.game.data.remote.copymanga.CopyMangaThemeCategory

internal class CopyMangaHubState {
    var selectedTab by mutableStateOf(CopyMangaContentTab.Comic)
    var searchInput by mutableStateOf("")
    var appliedKeyword by mutableStateOf("")
    var selectedCategoryPathWord by mutableStateOf("")
    var categories by mutableStateOf<List<CopyMangaThemeCategory>>(emptyList())
    var categoriesLoading by mutableStateOf(false)
    var categoriesError by mutableStateOf<String?>(null)
    /**
     * This is a plain set, not snapshot state, so marking a tab does not trigger recomposition.
     */
    private val categoriesLoadedTabs = mutableSetOf<CopyMangaContentTab>()
    var listLoading by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var listError by mutableStateOf<String?>(null)
    var showFavorites by mutableStateOf(false)

    val listCaches: SnapshotStateMap<String, CopyMangaListCache> = mutableStateMapOf()
    /**
     * A plain map, so each key's LazyGridState is created once and reused; this keeps that list's
     * scroll position.
     */
    val gridStates = mutableMapOf<String, LazyGridState>()

    fun listCacheKey(
        tab: CopyMangaContentTab = selectedTab,
        keyword: String = appliedKeyword,
        categoryPathWord: String = selectedCategoryPathWord
    ): String = copyMangaListCacheKey(tab, keyword, categoryPathWord)

    fun cacheFor(
        tab: CopyMangaContentTab = selectedTab,
        keyword: String = appliedKeyword,
        categoryPathWord: String = selectedCategoryPathWord
    ): CopyMangaListCache =
        listCaches.getOrPut(listCacheKey(tab, keyword, categoryPathWord)) { CopyMangaListCache() }

    /**
     * Unlike cacheFor, this never inserts. A missing key yields a fresh empty cache and leaves the
     * snapshot map unchanged.
     */
    fun peekCacheFor(
        tab: CopyMangaContentTab = selectedTab,
        keyword: String = appliedKeyword,
        categoryPathWord: String = selectedCategoryPathWord
    ): CopyMangaListCache =
        listCaches[listCacheKey(tab, keyword, categoryPathWord)] ?: CopyMangaListCache()

    fun gridStateFor(
        tab: CopyMangaContentTab = selectedTab,
        keyword: String = appliedKeyword,
        categoryPathWord: String = selectedCategoryPathWord
    ): LazyGridState =
        gridStates.getOrPut(listCacheKey(tab, keyword, categoryPathWord)) { LazyGridState() }

    fun updateCache(
        tab: CopyMangaContentTab,
        keyword: String,
        categoryPathWord: String,
        transform: (CopyMangaListCache) -> CopyMangaListCache
    ) {
        val key = listCacheKey(tab, keyword, categoryPathWord)
        // cacheFor guarantees transform receives a cache even for a new key. The explicit key
        // parts let a result be stored under the list it was requested for, even if the selection
        // has changed since.
        listCaches[key] = transform(cacheFor(tab, keyword, categoryPathWord))
    }

    /**
     * Leaves searchInput as typed and only trims the applied keyword.
     */
    fun applySearch(keyword: String) {
        showFavorites = false
        appliedKeyword = keyword.trim()
    }

    fun clearSearch() {
        searchInput = ""
        appliedKeyword = ""
    }

    fun categoriesLoadedFor(tab: CopyMangaContentTab): Boolean = tab in categoriesLoadedTabs

    fun markCategoriesLoaded(tab: CopyMangaContentTab) {
        categoriesLoadedTabs.add(tab)
    }

    /**
     * Removes the loaded marker for whatever tab is selected at call time, so the caller's
     * ordering decides which tab re-fetches categories. List caches, grid states and the keyword
     * are kept.
     */
    fun resetForTabChange() {
        listError = null
        listLoading = false
        loadingMore = false
        showFavorites = false
        selectedCategoryPathWord = ""
        categories = emptyList()
        categoriesError = null
        categoriesLoading = false
        categoriesLoadedTabs.remove(selectedTab)
    }
}

/** 搜索优先，其次分类，否则为最新列表 */
internal fun copyMangaListCacheKey(
    tab: CopyMangaContentTab,
    keyword: String,
    categoryPathWord: String
): String {
    // Example: tab Comic with keyword " one " and category "x" gives "search:Comic:one". With only
    // category "x" it gives "cat:Comic:x", and with both blank it gives "latest:Comic".
    val trimmedKeyword = keyword.trim()
    val trimmedCategory = categoryPathWord.trim()
    if (trimmedKeyword.isNotBlank()) return "search:${tab.name}:$trimmedKeyword"
    if (trimmedCategory.isNotBlank()) return "cat:${tab.name}:$trimmedCategory"
    return "latest:${tab.name}"
}
