/*
 * Loads the first page of the recommended feed, 20 posts, through the shared cache and returns
 * only its pinned posts, capped at limit. When forceRefresh is set, it drops the cached entry
 * first so the cache has to load the page again.
 */
package com.mz.game.data.repository

import com.mz.game.data.local.cache.CacheKeys
import com.mz.game.data.local.cache.CachedHotPostsPayload
import com.mz.game.data.local.cache.CachedPinnedHotPostsPayload
import com.mz.game.data.local.cache.LocalApiCache

private suspend fun HotPostRepository.fetchPinnedHomePostsPayload(
    forceRefresh: Boolean,
    limit: Int,
): CachedPinnedHotPostsPayload {
    // The key fixes page 1 and size 20, so limit never changes what is fetched or cached.
    val key = CacheKeys.hotPosts("recommend", null, null, null, null, 1, 20)
    if (forceRefresh) {
        LocalApiCache.getOrNull()?.invalidate(key)
    }
    val payload = cached(key, 600000L, HotPostRepository.hotPostsType) {
        loadPostsPage("recommend", null, null, null, null, null, 1, 20)
    }
    // Store only the first page of the recommended feed under the shared key.
    LocalApiCache.getOrNull()?.put(
        CacheKeys.hotPosts("recommend", null, null, null, null, 1, 20),
        CachedHotPostsPayload(
            payload.items.take(20),
            payload.total,
            payload.hasMore || payload.items.size > 20,
            1,
        ),
    )
    // Pinned posts come only from those loaded items, so a pinned post outside the first 20 is
    // missed, and a limit of 0 yields an empty list.
    return CachedPinnedHotPostsPayload(
        payload.items.filter { it.pinned }.take(limit),
    )
}
