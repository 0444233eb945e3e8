/*
 * Holds the hub screen's state as Compose snapshot values, plus per-list caches and grid scroll
 * states stored under dongmanListCacheKey. Keys default to the applied keyword and selected
 * channel, so callers reach the current list without passing either. applySearch and selectChannel
 * change those two values and so switch which cache and grid state are current.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.mz.game.data.remote.dongman.DongmanApiClient
import com.mz.game.data.remote.dongman.DongmanChannel

/** 动漫聚合页 UI 状态。 */
internal class DongmanHubState {
    var searchInput by mutableStateOf("")
    var appliedKeyword by mutableStateOf("")
    var selectedChannelId by mutableStateOf(20)
    var channels by mutableStateOf(DongmanApiClient.defaultChannels)
    var channelsLoaded by mutableStateOf(false)
    var listLoading by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var listError by mutableStateOf<String?>(null)
    var showFavorites by mutableStateOf(false)

    /**
     * A snapshot map, so an entry replaced through updateCache recomposes the code that reads it.
     */
    val listCaches: SnapshotStateMap<String, DongmanListCache> = mutableStateMapOf()

    /** 每个列表独立的 LazyGridState。 */
    val gridStates: MutableMap<String, LazyGridState> = mutableMapOf()

    fun listCacheKey(keyword: String = appliedKeyword, channelId: Int = selectedChannelId): String =
        dongmanListCacheKey(keyword, channelId)

    /**
     * On first access for a key, creates and stores an empty cache.
     */
    fun cacheFor(keyword: String = appliedKeyword, channelId: Int = selectedChannelId): DongmanListCache =
        listCaches.getOrPut(listCacheKey(keyword, channelId)) { DongmanListCache() }

    fun gridStateFor(keyword: String = appliedKeyword, channelId: Int = selectedChannelId): LazyGridState =
        gridStates.getOrPut(listCacheKey(keyword, channelId)) { LazyGridState() }

    fun updateCache(
        keyword: String = appliedKeyword,
        channelId: Int = selectedChannelId,
        transform: (DongmanListCache) -> DongmanListCache,
    ) {
        val key = listCacheKey(keyword, channelId)
        // The transform gets the existing cache or the default one just inserted, and its result
        // replaces it under the same key.
        listCaches[key] = transform(cacheFor(keyword, channelId))
    }

    fun applySearch(keyword: String) {
        showFavorites = false
        // The keyword is trimmed, so "  abc " becomes "abc" and maps to the key "search:abc".
        appliedKeyword = keyword.trim()
    }

    fun clearSearch() {
        searchInput = ""
        appliedKeyword = ""
    }

    fun selectChannel(channel: DongmanChannel) {
        showFavorites = false
        selectedChannelId = channel.id
        // With the keyword cleared, the key falls back to "ch:<id>" for the new channel.
        clearSearch()
    }
}
