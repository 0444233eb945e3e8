package com.mz.game.data.remote.comic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal object ComicDirectClient {
    var cachedAssetReferer: String = ""

    /** 测速一次，失败时等待片刻后重试一次。 */
    suspend fun probeNodeLatency(host: String): Long = withContext(Dispatchers.IO) {
        // Long.MAX_VALUE / 4 is the failure sentinel from probeNodeLatencyOnce, so any smaller
        // value is a real latency and needs no retry.
        val first = probeNodeLatencyOnce(host)
        if (first < Long.MAX_VALUE / 4) return@withContext first
        // One retry only, 280 ms later; its result is returned as is, even the sentinel, so the
        // worst case is about 12.3 s.
        delay(280L)
        probeNodeLatencyOnce(host)
    }

    /** 超时或失败时返回哨兵值 Long.MAX_VALUE / 4。 */
    private suspend fun probeNodeLatencyOnce(host: String): Long = withContext(Dispatchers.IO) {
        // Each attempt is capped at 6 s, and a timeout maps to the same sentinel as a failure.
        withTimeoutOrNull(6000L) {
            probeApiHost(host)
        } ?: (Long.MAX_VALUE / 4)
    }

    suspend fun resolveAssetReferer(): String = withContext(Dispatchers.IO) {
        val setting = fetchSetting()
        val webHost = setting.mainWebHost.trim()
        val referer = when {
            webHost.isNotBlank() -> "https://${webHost.removePrefix("https://").removePrefix("http://").trimEnd('/')}/"
            else -> {
                val imgHost = normalizeImgHost(setting.imgHost)
                if (imgHost.isNotBlank()) "$imgHost/" else resolveApiBase()
            }
        }
        // ComicRefererInterceptor reads this field on every image request without suspending.
        cachedAssetReferer = referer
        referer
    }

    /** 加载图片前同步 Referer；未选节点时直接用缓存。 */
    suspend fun resolveAssetRefererForLoading(): String = withContext(Dispatchers.IO) {
        if (!hasSelectedNode()) return@withContext cachedAssetReferer
        resolveAssetReferer()
    }

}
