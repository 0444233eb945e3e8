/*
 * Holds the Compose-observable state of the comic hub screen and the operations that change it.
 * Choosing a line comes first: startNodeProbing fills the probe results a picker reads,
 * selectMemberProxy or selectNode records the choice and pushes it to ComicApiRouting and
 * ComicDirectClient, and clearNodeSelection undoes it along with everything loaded over that line.
 * After a line is chosen, loadCategories fills categories and picks a default category. List data
 * and scroll state are then kept per category, sort and keyword key. Because appliedKeyword is a
 * default argument of every cache accessor, search and favorites changes switch which cache the
 * screen reads.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mz.game.data.remote.comic.ComicApiRouting
import com.mz.game.data.remote.comic.ComicDirectClient
import com.mz.game.data.remote.comic.ComicMemberProxyLine
import com.mz.game.data.remote.comic.ComicNodeProbeResult
import com.mz.game.data.remote.comic.ComicNodeSpeed
import com.mz.game.data.remote.comic.ComicNodeStore
import com.mz.game.data.remote.comic.classifyComicNodeSpeed
import com.mz.game.data.remote.dto.ComicCategoryDto
import com.mz.game.data.repository.ComicRepository
import com.mz.game.feature.comic.aggregation.ComicAggregationSource
import com.mz.game.feature.comic.aggregation.CopyMangaHubState
import com.mz.game.feature.comic.aggregation.CopyMangaNav
import com.mz.game.feature.comic.aggregation.DongmanHubState
import com.mz.game.feature.comic.aggregation.DongmanNav
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 漫画中心的 UI 状态：
 * - 节点/线路选择（含会员代理线路、测速列表）
 * - 分类、排序、搜索、收藏开关、列表缓存（多 Key）、懒加载网格状态
 */
class ComicHubState {

    var memberProxyEligible by mutableStateOf(false)
    var useMemberProxy by mutableStateOf(false)
    var selectedLineLabel by mutableStateOf("")
    var memberProxyProbeResult by mutableStateOf<ComicNodeProbeResult?>(null)
    var comicNodeSelected by mutableStateOf(false)
    /**
     * Starts true so the picker shows until a line is chosen. selectMemberProxy and selectNode set
     * it false, and clearNodeSelection sets it true again.
     */
    var showNodePicker by mutableStateOf(true)
    var nodeProbeResults by mutableStateOf<List<ComicNodeProbeResult>>(emptyList())
    var nodesProbing by mutableStateOf(false)
    var nodesLoadError by mutableStateOf<String?>(null)
    var categories by mutableStateOf<List<ComicCategoryDto>>(emptyList())
    var categoriesLoading by mutableStateOf(false)
    var categoriesError by mutableStateOf<String?>(null)
    var selectedCategoryId by mutableStateOf("")
    /**
     * resetForNewNode leaves this sort id alone, so the sort choice survives a change of line
     * while the category does not.
     */
    var selectedSortId by mutableStateOf("mv")
    var searchInput by mutableStateOf("")
    var appliedKeyword by mutableStateOf("")
    var showFavorites by mutableStateOf(false)
    var initialLoading by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var listLoading by mutableStateOf(false)
    var listError by mutableStateOf<String?>(null)
    var categoriesLoaded by mutableStateOf(false)
    var aggregationBackHandler by mutableStateOf<(() -> Boolean)?>(null)
    /** 漫画 Tab 是否允许显示底部导航栏（进入拷贝/动漫的详情、阅读页时隐藏）。 */
    var bottomBarVisible by mutableStateOf(true)
    var selectedAggregationSource by mutableStateOf<ComicAggregationSource?>(null)
    var copyMangaNav by mutableStateOf<CopyMangaNav>(CopyMangaNav.Hub)
    internal val copyMangaHubState = CopyMangaHubState()
    var dongmanNav by mutableStateOf<DongmanNav>(DongmanNav.Hub)
    internal val dongmanHubState = DongmanHubState()
    /**
     * This is a snapshot map, so composables that read an entry recompose when updateCache or
     * getOrPut replaces or adds one.
     */
    val listCaches = mutableStateMapOf<String, ComicListCache>()
    /**
     * This is a plain map, so adding a grid state triggers no recomposition. resetForNewNode does
     * not clear it, so scroll positions for a key survive a change of line.
     */
    val gridStates = mutableMapOf<String, LazyGridState>()

    fun listCacheKey(
        categoryId: String = selectedCategoryId,
        sortId: String = selectedSortId,
        keyword: String = appliedKeyword
    ): String = comicListCacheKey(categoryId, sortId, keyword)

    fun cacheFor(
        categoryId: String = selectedCategoryId,
        sortId: String = selectedSortId,
        keyword: String = appliedKeyword
    ): ComicListCache {
        // Each accessor derives its key through listCacheKey, so a cache and its grid state for
        // the same category, sort and keyword share one key.
        val key = listCacheKey(categoryId, sortId, keyword)
        return listCaches.getOrPut(key) { ComicListCache() }
    }

    /** 只读取指定缓存，不存在时返回空缓存而不写入 [listCaches]。 */
    fun peekCacheFor(
        categoryId: String = selectedCategoryId,
        sortId: String = selectedSortId,
        keyword: String = appliedKeyword
    ): ComicListCache {
        val key = listCacheKey(categoryId, sortId, keyword)
        return listCaches[key] ?: ComicListCache()
    }

    /**
     * Creates and keeps a LazyGridState on first request, so returning to an earlier category,
     * sort and keyword restores the same state object.
     */
    fun gridStateFor(
        categoryId: String = selectedCategoryId,
        sortId: String = selectedSortId,
        keyword: String = appliedKeyword
    ): LazyGridState {
        val key = listCacheKey(categoryId, sortId, keyword)
        return gridStates.getOrPut(key) { LazyGridState() }
    }

    fun updateCache(
        categoryId: String,
        sortId: String,
        keyword: String = appliedKeyword,
        transform: (ComicListCache) -> ComicListCache
    ) {
        val key = listCacheKey(categoryId, sortId, keyword)
        // cacheFor inserts an empty cache when none exists, so transform always receives a cache.
        // Its result then overwrites that entry under the same key.
        listCaches[key] = transform(cacheFor(categoryId, sortId, keyword))
    }

    fun applySearch(keyword: String) {
        // Trims the keyword before storing it, so "  abc " and "abc" map to the same cache key.
        // searchInput is left as typed.
        appliedKeyword = keyword.trim()
        showFavorites = false
    }

    /** 切换收藏视图；打开收藏时清掉当前搜索，关闭时保留。 */
    fun toggleFavorites() {
        showFavorites = !showFavorites
        if (showFavorites) {
            clearSearch()
        }
    }

    fun clearSearch() {
        searchInput = ""
        appliedKeyword = ""
    }

    fun updateMemberProxyEligible(eligible: Boolean) {
        memberProxyEligible = eligible
        // Gaining eligibility only sets the flag. A member proxy line is never selected here.
        if (!eligible) {
            memberProxyProbeResult = null
            // 失去资格时，若当前正在使用会员代理线路则退回线路选择
            if (useMemberProxy) {
                clearNodeSelection()
            }
        }
    }

    private fun applyApiRouting() {
        // Routing goes through the member proxy only when both flags hold. For example,
        // eligible=false with useMemberProxy=true turns it off.
        ComicApiRouting.setMemberProxyActive(memberProxyEligible && useMemberProxy)
    }

    fun selectMemberProxy() {
        useMemberProxy = true
        // Clears any direct node before routing is switched to the proxy. selectNode uses the
        // reverse order: it turns proxy routing off first, then selects the host.
        selectedLineLabel = ComicMemberProxyLine.candidate.label
        ComicDirectClient.clearSelectedNode()
        applyApiRouting()
        comicNodeSelected = true
        showNodePicker = false
    }

    fun selectNode(host: String, label: String = host) {
        useMemberProxy = false
        selectedLineLabel = label
        applyApiRouting()
        ComicDirectClient.selectNode(host)
        comicNodeSelected = true
        showNodePicker = false
    }

    fun openNodePicker() {
        showNodePicker = true
    }

    /**
     * Drops categories, list caches and search, and turns favorites off, so nothing loaded over
     * the previous line is shown on the new one.
     */
    fun resetForNewNode() {
        categories = emptyList()
        categoriesLoaded = false
        categoriesError = null
        categoriesLoading = false
        selectedCategoryId = ""
        listCaches.clear()
        listError = null
        listLoading = false
        loadingMore = false
        showFavorites = false
        clearSearch()
    }

    /**
     * Resets the routing flags before clearing the client node and the stored host. It then
     * empties the probe results and calls resetForNewNode, which returns the screen to the picker
     * with no data.
     */
    fun clearNodeSelection() {
        useMemberProxy = false
        selectedLineLabel = ""
        applyApiRouting()
        ComicDirectClient.clearSelectedNode()
        ComicNodeStore.clearHost()
        comicNodeSelected = false
        showNodePicker = true
        nodeProbeResults = emptyList()
        memberProxyProbeResult = null
        nodesLoadError = null
        resetForNewNode()
    }

    /**
     * Clearing nodesProbing lets the next startNodeProbing call with force=false get past its
     * early return.
     */
    fun prepareNodeProbeRestart() {
        nodesProbing = false
        nodesLoadError = null
    }

    /**
     * @param force 为 true 时清除主机配置缓存、强制重新获取候选线路，且即使正在测速也重新开始
     */
    suspend fun startNodeProbing(repository: ComicRepository, force: Boolean = false) {
        // A call made while probing is already running returns at once unless force is true.
        if (nodesProbing && !force) return
        nodesProbing = true
        nodesLoadError = null
        if (force) ComicDirectClient.invalidateHostConfigCache()

        // Shows the member proxy line as still probing right away, so the picker can list it
        // before its latency arrives.
        memberProxyProbeResult =
            if (memberProxyEligible) {
                ComicNodeProbeResult(
                    candidate = ComicMemberProxyLine.candidate,
                    latencyMs = null,
                    speed = ComicNodeSpeed.Probing
                )
            } else {
                null
            }

        try {
            // The 40 s limit covers fetching candidates and every latency probe together. The
            // finally block below clears nodesProbing even when the timeout or a cancellation ends
            // the run.
            withTimeout(NODE_PROBE_TOTAL_TIMEOUT_MS) {
                coroutineScope {
                    val memberProxyProbe =
                        if (memberProxyEligible) {
                            // Runs alongside the direct-line work, so the proxy latency can appear
                            // before the candidate list loads.
                            async {
                                val latencyMs = repository.probeMemberProxyLatency()
                                // 延迟达到 Long.MAX_VALUE / 4 视为不可达
                                val result = ComicNodeProbeResult(
                                    candidate = ComicMemberProxyLine.candidate,
                                    latencyMs = latencyMs.takeIf { it < Long.MAX_VALUE / 4 },
                                    speed = classifyComicNodeSpeed(latencyMs, Long.MAX_VALUE / 4)
                                )
                                // Writes the result through Main.immediate. This keeps state
                                // updates on the main thread and runs them without a redispatch
                                // when already there.
                                withContext(Dispatchers.Main.immediate) {
                                    memberProxyProbeResult = result
                                }
                            }
                        } else {
                            null
                        }

                    val directProbe = async {
                        repository.fetchNodeCandidates(force)
                            .onSuccess { candidates ->
                                if (candidates.isEmpty()) {
                                    nodesLoadError = "未找到可用漫画线路"
                                    nodeProbeResults = emptyList()
                                } else {
                                    // Seeds every candidate with a Probing entry so the whole list
                                    // is visible before any latency comes back.
                                    nodeProbeResults =
                                        candidates.map { candidate ->
                                            ComicNodeProbeResult(
                                                candidate = candidate,
                                                latencyMs = null,
                                                speed = ComicNodeSpeed.Probing
                                            )
                                        }
                                    // Caps concurrent latency probes at NODE_PROBE_CONCURRENCY.
                                    // With six candidates, six coroutines start, but only four
                                    // pass acquire(), and the fifth waits for the first release().
                                    val semaphore = Semaphore(NODE_PROBE_CONCURRENCY)
                                    coroutineScope {
                                        candidates
                                            .map { candidate ->
                                                async {
                                                    semaphore.acquire()
                                                    try {
                                                        val latencyMs =
                                                            repository.probeNodeLatency(candidate.host)
                                                        val probed =
                                                            ComicNodeProbeResult(
                                                                candidate = candidate,
                                                                latencyMs =
                                                                    latencyMs.takeIf { it < Long.MAX_VALUE / 4 },
                                                                speed =
                                                                    classifyComicNodeSpeed(latencyMs, Long.MAX_VALUE / 4)
                                                            )
                                                        withContext(Dispatchers.Main.immediate) {
                                                            // Replaces the entry for this host and re-sorts by
                                                            // sortKey, so results appear in sorted order one by
                                                            // one as each probe finishes.
                                                            nodeProbeResults =
                                                                (
                                                                    nodeProbeResults.filter {
                                                                        it.candidate.host !=
                                                                            candidate.host
                                                                    } + probed
                                                                    ).sortedBy { it.sortKey }
                                                        }
                                                    } finally {
                                                        // Releasing in finally keeps a failed or cancelled
                                                        // probe from holding a permit, which would stall the
                                                        // remaining candidates.
                                                        semaphore.release()
                                                    }
                                                }
                                            }.awaitAll()
                                    }
                                }
                            }.onFailure { error ->
                                nodesLoadError = error.message ?: "线路加载失败"
                                nodeProbeResults = emptyList()
                            }
                    }

                    // Under coroutineScope, an exception in either branch cancels the other branch
                    // and is rethrown from the scope.
                    memberProxyProbe?.await()
                    directProbe.await()
                }
            }
        } finally {
            nodesProbing = false
        }
    }

    suspend fun loadCategories(repository: ComicRepository) {
        categoriesLoading = true
        categoriesError = null
        repository.fetchCategories()
            .onSuccess { list ->
                categories = list
                // Keeps a category chosen earlier, even one missing from the new list. With
                // nothing chosen, it takes the first category, or "" for an empty list.
                if (selectedCategoryId.isBlank()) {
                    selectedCategoryId = list.firstOrNull()?.id.orEmpty()
                }
                categoriesLoaded = true
            }.onFailure { error ->
                categoriesError = error.message
                // Set on failure as well, so categoriesLoaded means a load was attempted, not that
                // categories are present.
                categoriesLoaded = true
            }
        categoriesLoading = false
    }

    companion object {
        /**
         * Public, so other code can read the same limit on parallel latency probes.
         */
        const val NODE_PROBE_CONCURRENCY = 4
        private const val NODE_PROBE_TOTAL_TIMEOUT_MS = 40_000L
    }
}
