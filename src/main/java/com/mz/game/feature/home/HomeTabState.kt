/*
 * Holds the Compose-observable state behind the home tab: the software-library sections,
 * per-section/platform caches and grid scroll states, and an extras block of media picks, pinned
 * hot posts and activities. loadIfNeeded, prefetchSoftwareHome and refresh all call
 * fetchSoftwareHome and share the loaded/loadStarted guards. A browse-disabled error from any of
 * them goes to markBrowseDisabled. prefetchExtras runs under a mutex: it restores a stale disk
 * copy, fetches pinned posts, runs four media/activity fetches in parallel and writes the result
 * back to LocalApiCache. hydrateFromDisk fills sections and extras from stale cache entries only
 * while they are still empty or unloaded.
 */
package com.mz.game.feature.home

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.reflect.TypeToken
import com.mz.game.data.local.cache.CacheKeys
import com.mz.game.data.local.cache.CachedHomeExtrasPayload
import com.mz.game.data.local.cache.CachedSoftwareHomePayload
import com.mz.game.data.local.cache.LocalApiCache
import com.mz.game.data.remote.dto.ActivityDto
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.ActivityRepository
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.data.repository.DongmanRepository
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.data.repository.SoftwareException
import com.mz.game.data.repository.SoftwareHomeSections
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.feature.recommend.RecommendPlatformFilter
import java.lang.reflect.Type
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 首页 Tab 状态。 */
class HomeTabState {
    /**
     * Null means nothing has been fetched or restored yet; loadIfNeeded and prefetchSoftwareHome
     * raise loading only while this is null, so cached sections are not hidden behind a spinner.
     */
    var sections: SoftwareHomeSections? by mutableStateOf(null)
    var loading by mutableStateOf(false)
    var loaded by mutableStateOf(false)
    /**
     * Set only by markBrowseDisabled; cleared by a successful prefetchSoftwareHome or refresh, or
     * by resetBrowseGate.
     */
    var browseDisabled by mutableStateOf(false)
    var browseDisabledMessage by mutableStateOf<String?>(null)
    var sectionInitialLoading by mutableStateOf(false)
    var sectionLoadingMore by mutableStateOf(false)
    var mediaPicks by mutableStateOf(HomeMediaPicksState())
    var pinnedHotPosts by mutableStateOf<List<HotPostDto>>(emptyList())
    var activities by mutableStateOf<List<ActivityDto>>(emptyList())
    var extrasLoaded by mutableStateOf(false)
    var extrasLoading by mutableStateOf(false)
    /**
     * Keyed by sectionCacheKey; a snapshot map, so replacing an entry through updateSectionCache
     * is seen by Compose.
     */
    val sectionCaches = mutableStateMapOf<String, HomeSectionCache>()
    /**
     * A plain map, because each LazyGridState is already observable itself; keeping one per key
     * preserves scroll position when switching section or platform.
     */
    private val sectionGridStates = mutableMapOf<String, LazyGridState>()

    /**
     * Not Compose state; blocks a second software load. It is cleared only when a failure leaves
     * sections null, so a later call can retry.
     */
    private var loadStarted = false
    private var extrasStarted = false
    /**
     * prefetchExtras runs its whole body under this lock, so a concurrent caller waits and then
     * usually hits an early return instead of fetching again.
     */
    private val extrasMutex = Mutex()

    /**
     * Joins the two names with a colon, e.g. names A and B give "A:B"; cacheFor and gridStateFor
     * use the same key, so each pair gets one cache and one scroll state.
     */
    fun sectionCacheKey(section: HomeSection, platform: RecommendPlatformFilter): String =
        "${section.name}:${platform.name}"

    fun cacheFor(section: HomeSection, platform: RecommendPlatformFilter): HomeSectionCache =
        sectionCaches.getOrPut(sectionCacheKey(section, platform)) { HomeSectionCache() }

    fun gridStateFor(section: HomeSection, platform: RecommendPlatformFilter): LazyGridState =
        sectionGridStates.getOrPut(sectionCacheKey(section, platform)) { LazyGridState() }

    /**
     * The transform receives the existing or a freshly inserted cache, and its result replaces the
     * entry whole, so caches are treated as immutable values.
     */
    fun updateSectionCache(
        section: HomeSection,
        platform: RecommendPlatformFilter,
        transform: (HomeSectionCache) -> HomeSectionCache,
    ) {
        val key = sectionCacheKey(section, platform)
        sectionCaches[key] = transform(cacheFor(section, platform))
    }

    /**
     * Leaves the tab finished but empty: four empty lists instead of null, so screens draw an
     * empty layout, and loaded plus loadStarted true, so loadIfNeeded stays idle until
     * resetBrowseGate.
     */
    fun markBrowseDisabled(message: String = "软件库浏览功能暂时关闭") {
        browseDisabled = true
        browseDisabledMessage = message
        sections = SoftwareHomeSections(emptyList(), emptyList(), emptyList(), emptyList())
        loaded = true
        loading = false
        loadStarted = true
    }

    /**
     * Clears the guards and sections, so the next loadIfNeeded starts a fresh fetch with the
     * spinner shown.
     */
    fun resetBrowseGate() {
        browseDisabled = false
        browseDisabledMessage = null
        loaded = false
        loadStarted = false
        sections = null
    }


    /** 冷启动回填：从本地缓存恢复已缓存数据。 */
    suspend fun hydrateFromDisk() {
        val cache = LocalApiCache.getOrNull() ?: return
        if (sections == null) {
            cache.getStale<CachedSoftwareHomePayload>(CacheKeys.softwareHome(12), softwareHomeType)
                ?.let { sections = it.toSections() }
        }
        if (pinnedHotPosts.isEmpty()) {
            HotPostRepository().peekPinnedHomePosts().takeIf { it.isNotEmpty() }?.let { pinnedHotPosts = it }
        }
        if (!extrasLoaded) {
            // markLoaded = false lets restored extras show while extrasLoaded stays false, so
            // prefetchExtras still fetches fresh data.
            cache.getStale<CachedHomeExtrasPayload>(HOME_EXTRAS_CACHE_KEY, homeExtrasType)
                ?.let { applyExtrasPayload(it, markLoaded = false) }
        }
        // Runs after the extras restore, so a non-empty peek replaces pinned posts that
        // applyExtrasPayload may just have copied from the cached payload.
        HotPostRepository().peekPinnedHomePosts().takeIf { it.isNotEmpty() }?.let { pinnedHotPosts = it }
    }

    /** 拉取置顶热帖。 */
    suspend fun prefetchPinnedHot(hotPostRepository: HotPostRepository = HotPostRepository(), force: Boolean = false) {
        // Returns early only when posts are present and extras are done; in every other case the
        // network fetch below runs.
        if (!force && pinnedHotPosts.isNotEmpty() && extrasLoaded) return
        if (!force && pinnedHotPosts.isEmpty()) {
            hotPostRepository.peekPinnedHomePosts().takeIf { it.isNotEmpty() }?.let { pinnedHotPosts = it }
        }
        // A failure leaves the current list as it is; success replaces it, even with an empty
        // list.
        hotPostRepository.fetchPinnedHomePosts(forceRefresh = force).onSuccess { pinnedHotPosts = it }
    }

    suspend fun loadIfNeeded(repository: SoftwareRepository, browseAllowed: Boolean = true) {
        if (!browseAllowed) {
            markBrowseDisabled()
            return
        }
        // Because loadStarted is set before the fetch, a second call made while the first is in
        // flight returns at once.
        if (loaded || loadStarted) return
        loadStarted = true
        if (sections == null) loading = true
        try {
            repository.fetchSoftwareHome()
                .onSuccess { sections = it }
                .onFailure { error ->
                    if (error is SoftwareException && error.isBrowseDisabled) {
                        markBrowseDisabled(error.message ?: "软件库浏览功能暂时关闭")
                    } else if (sections == null) {
                        loadStarted = false
                        loaded = false
                    }
                }
            // loadStarted is false here only after a failure with null sections, so loaded turns
            // true on success, on browse-disabled, and on failure over existing sections.
            if (loadStarted) loaded = true
        } finally {
            loading = false
        }
    }

    /** 冷启动：仅拉取软件库首页数据（失败静默）。 */
    suspend fun prefetchSoftwareHome(repository: SoftwareRepository, browseAllowed: Boolean = true) {
        if (!browseAllowed) {
            markBrowseDisabled()
            return
        }
        // Skips only a load that raised loading; when sections were already present, loading
        // stayed false, so this call fetches again.
        if (loadStarted && loading) return
        loadStarted = true
        if (sections == null) loading = true
        // Drops the disk entry that hydrateFromDisk reads, under the same key.
        LocalApiCache.getOrNull()?.invalidate(CacheKeys.softwareHome(12))
        try {
            repository.fetchSoftwareHome()
                .onSuccess {
                    sections = it
                    browseDisabled = false
                    browseDisabledMessage = null
                    loaded = true
                }
                .onFailure { error ->
                    if (error is SoftwareException && error.isBrowseDisabled) {
                        markBrowseDisabled(error.message ?: "软件库浏览功能暂时关闭")
                    } else {
                        // loaded mirrors whether any sections survive, e.g. a failure with null
                        // sections gives loaded false and clears loadStarted.
                        loaded = sections != null
                        if (sections == null) loadStarted = false
                    }
                }
        } finally {
            loading = false
        }
    }

    /**
     * Returns true on success or browse-disabled and false on other failures; unlike the other
     * loaders it raises loading even over existing sections.
     */
    suspend fun refresh(repository: SoftwareRepository, browseAllowed: Boolean = true): Boolean {
        if (!browseAllowed) {
            markBrowseDisabled()
            return true
        }
        loading = true
        loadStarted = true
        LocalApiCache.getOrNull()?.invalidate(CacheKeys.softwareHome(12))
        try {
            var succeeded = false
            repository.fetchSoftwareHome()
                .onSuccess {
                    sections = it
                    browseDisabled = false
                    browseDisabledMessage = null
                    loaded = true
                    succeeded = true
                }
                .onFailure { error ->
                    if (error is SoftwareException && error.isBrowseDisabled) {
                        markBrowseDisabled(error.message ?: "软件库浏览功能暂时关闭")
                        succeeded = true
                    } else if (sections == null) {
                        loadStarted = false
                    }
                }
            return succeeded
        } finally {
            loading = false
        }
    }

    /** 拉取动漫/漫画/小说/活动/置顶帖等非软件库扩展数据，结束后置 extrasLoaded。 */
    suspend fun prefetchExtras(
        context: Context,
        dongmanRepository: DongmanRepository = DongmanRepository(),
        copyMangaRepository: CopyMangaRepository = CopyMangaRepository(),
        hotPostRepository: HotPostRepository = HotPostRepository(),
        activityRepository: ActivityRepository = ActivityRepository(),
        force: Boolean = false,
    ) {
        extrasMutex.withLock {
            // A return inside withLock still releases the lock, since withLock is inline and
            // unlocks in a finally block.
            val alreadyOk = extrasLoaded && !extrasLoading
            if (!force && alreadyOk) return
            if (!force && extrasStarted && extrasLoading) return
            extrasStarted = true
            extrasLoading = true
            // The spinner shows only if no picks were applied before; any applyExtrasPayload call
            // sets loaded.
            mediaPicks = mediaPicks.copy(loading = !mediaPicks.loaded)

            // Any exception other than cancellation is swallowed, so the flags below are reset and
            // extrasLoaded becomes true even when every fetch fails.
            runCatching {
                if (!force && !extrasLoaded) {
                    LocalApiCache.getOrNull()
                        ?.getStale<CachedHomeExtrasPayload>(HOME_EXTRAS_CACHE_KEY, homeExtrasType)
                        ?.let { applyExtrasPayload(it, markLoaded = false) }
                }

                val posts = hotPostRepository.fetchPinnedHomePosts(forceRefresh = force).getOrNull().orEmpty()
                // A failed fetch becomes an empty list via getOrNull, which clears the current
                // posts only when force is set.
                if (posts.isNotEmpty() || force) pinnedHotPosts = posts

                // Receives the property just updated above, so the cached payload carries the
                // current pinned posts.
                val payload = fetchExtrasPayload(
                    context = context,
                    dongmanRepository = dongmanRepository,
                    copyMangaRepository = copyMangaRepository,
                    activityRepository = activityRepository,
                    pinnedHotPosts = pinnedHotPosts,
                )
                // Pinned posts are not counted: if all four fetched lists are empty, current picks
                // are neither overwritten nor cached.
                val hasData = payload.anime.isNotEmpty() || payload.comics.isNotEmpty() ||
                    payload.novels.isNotEmpty() || payload.activities.isNotEmpty()
                if (hasData) {
                    applyExtrasPayload(payload)
                    LocalApiCache.getOrNull()?.put(HOME_EXTRAS_CACHE_KEY, payload)
                }
            }.onFailure { e ->
                if (e is CancellationException) {
                    extrasLoading = false
                    mediaPicks = mediaPicks.copy(loading = false)
                    throw e
                }
            }

            extrasLoading = false
            // Reached after success or a swallowed failure; loaded becomes true even when
            // applyExtrasPayload never ran, ending the spinner with the lists already present.
            mediaPicks = mediaPicks.copy(loading = false, loaded = true)
            extrasLoaded = true
        }
    }

    suspend fun refreshExtras(
        context: Context,
        dongmanRepository: DongmanRepository = DongmanRepository(),
        copyMangaRepository: CopyMangaRepository = CopyMangaRepository(),
        hotPostRepository: HotPostRepository = HotPostRepository(),
        activityRepository: ActivityRepository = ActivityRepository(),
    ) {
        // Both cache entries and both flags are cleared; force = true then skips the early returns
        // and the stale restore, and the pinned-post list is replaced even when empty.
        LocalApiCache.getOrNull()?.invalidate(HOME_EXTRAS_CACHE_KEY)
        LocalApiCache.getOrNull()?.invalidate("home_pinned_hot:v1")
        extrasLoaded = false
        extrasStarted = false
        prefetchExtras(
            context = context,
            dongmanRepository = dongmanRepository,
            copyMangaRepository = copyMangaRepository,
            hotPostRepository = hotPostRepository,
            activityRepository = activityRepository,
            force = true,
        )
    }

    /**
     * Replaces mediaPicks whole; e.g. a payload with empty pinned posts keeps a non-empty current
     * list, while activities are always replaced.
     */
    private fun applyExtrasPayload(payload: CachedHomeExtrasPayload, markLoaded: Boolean = true) {
        mediaPicks = HomeMediaPicksState(
            anime = payload.anime.map { HomeMediaPick.Anime(it) },
            comics = payload.comics.map { HomeMediaPick.Comic(it) },
            novels = payload.novels.map { HomeMediaPick.Novel(it) },
            loading = false,
            loaded = true,
        )
        if (payload.pinnedHotPosts.isNotEmpty() || pinnedHotPosts.isEmpty()) {
            pinnedHotPosts = payload.pinnedHotPosts
        }
        activities = payload.activities
        if (markLoaded) extrasLoaded = true
    }

    private suspend fun fetchExtrasPayload(
        context: Context,
        dongmanRepository: DongmanRepository,
        copyMangaRepository: CopyMangaRepository,
        activityRepository: ActivityRepository,
        pinnedHotPosts: List<HotPostDto>,
    ): CachedHomeExtrasPayload = coroutineScope {
        val animeDeferred = async { dongmanRepository.list(context, 20, 1, 12).getOrNull()?.items.orEmpty().take(12) }
        val comicDeferred = async { copyMangaRepository.fetchNewestComics(0).getOrNull()?.items.orEmpty().take(12) }
        val novelDeferred = async { copyMangaRepository.fetchBooks(0).getOrNull()?.items.orEmpty().take(12) }
        val activityDeferred = async { activityRepository.fetchActivities().getOrNull().orEmpty() }
        CachedHomeExtrasPayload(
            anime = animeDeferred.await(),
            comics = comicDeferred.await(),
            novels = novelDeferred.await(),
            pinnedHotPosts = pinnedHotPosts,
            activities = activityDeferred.await(),
        )
    }

    companion object {
        /**
         * Shared by hydrateFromDisk, prefetchExtras and refreshExtras, so all three read and write
         * the same entry.
         */
        private const val HOME_EXTRAS_CACHE_KEY = "home_extras:v1"

        /**
         * TypeToken captures the full type once, so Gson can deserialize getStale results into
         * these payload classes.
         */
        private val homeExtrasType: Type = object : TypeToken<CachedHomeExtrasPayload>() {}.type
        private val softwareHomeType: Type = object : TypeToken<CachedSoftwareHomePayload>() {}.type
    }
}
