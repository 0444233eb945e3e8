/*
 * Holds the observable state for a tab that browses external hubs: catalog load status, the
 * selected hub and sort, search text, login flag, and per-list caches and grid scroll states. Each
 * list is keyed by hub, sort and applied keyword through otherListCacheKey, so every combination
 * keeps its own cache and LazyGridState. loadCatalog swaps in fetched hubs, or falls back to the
 * built-in merged list on failure, then repairs the selected hub and sort.
 */
package com.mz.game.feature.other

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mz.game.data.auth.ExternalHubSessionStore
import com.mz.game.data.remote.ExternalHubRefererStore
import com.mz.game.data.remote.dto.ExternalHubCatalog
import com.mz.game.data.remote.dto.ExternalHubDto
import com.mz.game.data.remote.dto.ExternalSortOptionDto
import com.mz.game.data.repository.ExternalResourceRepository

class OtherTabState {
    /**
     * Starts from the built-in list (a merge with nothing fetched) and passes it to
     * ExternalHubRefererStore before any catalog request runs.
     */
    var hubs by mutableStateOf(ExternalHubCatalog.merge(emptyList()).also { ExternalHubRefererStore.updateFromHubs(it) })
    var catalogReady by mutableStateOf(false)
    var catalogLoading by mutableStateOf(false)
    var catalogError by mutableStateOf<String?>(null)
    var selectedHubId by mutableStateOf("comic")
    var selectedSortId by mutableStateOf("recent_download")
    var searchInput by mutableStateOf("")
    var appliedKeyword by mutableStateOf("")
    var hubLoggedIn by mutableStateOf(false)
    var initialLoading by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)

    /**
     * Snapshot state, so replacing an entry recomposes readers; gridStates is a plain map, and
     * adding or removing an entry there triggers nothing.
     */
    val listCaches: SnapshotStateMap<String, OtherListCache> = mutableStateMapOf()
    val gridStates = mutableMapOf<String, LazyGridState>()

    val selectedHub: ExternalHubDto?
        get() = hubs.find { it.id == selectedHubId }

    val sortOptions: List<ExternalSortOptionDto>
        get() = selectedHub?.sortOptions.orEmpty()

    fun listCacheKey(
        hubId: String = selectedHubId,
        sortId: String = selectedSortId,
        keyword: String = appliedKeyword,
    ): String = otherListCacheKey(hubId, sortId, keyword)

    fun cacheFor(
        hubId: String = selectedHubId,
        sortId: String = selectedSortId,
        keyword: String = appliedKeyword,
    ): OtherListCache {
        val key = listCacheKey(hubId, sortId, keyword)
        // getOrPut writes to the snapshot map the first time, so merely asking for a cache inserts
        // an empty one.
        return listCaches.getOrPut(key) { OtherListCache() }
    }

    fun gridStateFor(
        hubId: String = selectedHubId,
        sortId: String = selectedSortId,
        keyword: String = appliedKeyword,
    ): LazyGridState {
        val key = listCacheKey(hubId, sortId, keyword)
        return gridStates.getOrPut(key) { LazyGridState() }
    }

    /**
     * Hub and sort must be passed, so a result loaded for an earlier selection lands in its own
     * entry: ("comic", "recent_download") with a blank keyword writes key "comic:recent_download".
     */
    fun updateCache(
        hubId: String,
        sortId: String,
        keyword: String = appliedKeyword,
        transform: OtherListCache.() -> OtherListCache,
    ) {
        val key = listCacheKey(hubId, sortId, keyword)
        // Going through cacheFor seeds an empty OtherListCache when none exists, so transform
        // always has a receiver.
        val current = cacheFor(hubId, sortId, keyword)
        listCaches[key] = current.transform()
    }

    fun clearHubListCaches(hubId: String) {
        val prefix = "$hubId:"
        // filter copies the keys first, so removing does not change the set being iterated; the
        // trailing colon keeps "comic" from matching "comic2:…".
        listCaches.keys.filter { it.startsWith(prefix) }.forEach(listCaches::remove)
        gridStates.keys.filter { it.startsWith(prefix) }.forEach(gridStates::remove)
    }

    fun applySearch(keyword: String) {
        // Trimmed like the key builder; a blank keyword maps to the unkeyed entry.
        appliedKeyword = keyword.trim()
    }

    fun clearSearch() {
        searchInput = ""
        appliedKeyword = ""
    }

    fun syncHubSession() {
        // Not tied to selectedHubId, so it must be called again after the selection changes.
        hubLoggedIn = ExternalHubSessionStore.hasSession(selectedHubId)
    }

    /**
     * Keeps the current sort if the hub offers it, otherwise picks its first option; a hub with no
     * options leaves selectedSortId as it is.
     */
    fun applySelectedHubDefaults() {
        val options = sortOptions
        if (options.isEmpty()) return
        val validIds = options.map { it.id }
        if (selectedSortId !in validIds) {
            selectedSortId = options.first().id
        }
    }

    suspend fun loadCatalog(repository: ExternalResourceRepository) {
        catalogLoading = true
        catalogError = null
        repository.fetchHubCatalog()
            .onSuccess { loaded ->
                hubs = loaded
                // A selection missing from the fetched catalog moves to the first comic hub, or to
                // "comic" if none qualifies.
                if (selectedHubId !in hubs.map { it.id }) {
                    selectedHubId = hubs.firstOrNull { it.isComicHub }?.id ?: "comic"
                }
                applySelectedHubDefaults()
                catalogReady = true
            }
            .onFailure { error ->
                catalogError = error.message
                // Fall back to the built-in hub list.
                hubs = ExternalHubCatalog.merge(emptyList()).also {
                    ExternalHubRefererStore.updateFromHubs(it)
                }
                if (selectedHubId !in hubs.map { it.id }) {
                    selectedHubId = "comic"
                }
                // After a failure the catalog counts as ready only if the built-in list has
                // entries; catalogError stays set.
                catalogReady = hubs.isNotEmpty()
            }
        catalogLoading = false
    }
}
