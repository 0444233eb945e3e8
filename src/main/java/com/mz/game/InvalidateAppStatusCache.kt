/*
 * Drops the "app_status" cache entry, or does nothing when getOrNull returns null.
 */
package com.mz.game

import com.mz.game.data.local.cache.LocalApiCache

private suspend fun invalidateAppStatusCache() {
    val cache = LocalApiCache.getOrNull()
    if (cache == null) return
    cache.invalidate("app_status")
}
