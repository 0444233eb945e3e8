/*
 * Caches each hub's asset referer, keyed by trimmed hub id and normalized to end with a slash.
 */
package com.mz.game.data.remote

import com.mz.game.data.remote.dto.ExternalHubDto
import java.util.concurrent.ConcurrentHashMap

object ExternalHubRefererStore {
    private val referers = ConcurrentHashMap<String, String>()

    fun updateFromHubs(hubs: List<ExternalHubDto>) {
        // Entries are only added or overwritten. A hub with a blank id or referer leaves any
        // earlier value in place.
        hubs.forEach { hub ->
            val id = hub.id.trim()
            val referer = hub.assetReferer?.trim().orEmpty()
            if (id.isNotBlank() && referer.isNotBlank()) {
                referers[id] = normalizeReferer(referer)
            }
        }
    }

    /**
     * An unknown id yields an empty string rather than null.
     */
    fun refererFor(hubId: String): String = referers[hubId.trim()].orEmpty()

    private fun normalizeReferer(raw: String): String {
        val trimmed = raw.trim()
        return when {
            trimmed.isBlank() -> trimmed
            trimmed.endsWith("/") -> trimmed
            else -> "$trimmed/"
        }
    }
}
