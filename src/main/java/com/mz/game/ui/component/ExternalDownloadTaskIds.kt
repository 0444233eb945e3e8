/*
 * Splits a download task id at its first colon to find the hub prefix.
 */
package com.mz.game.ui.component

object ExternalDownloadTaskIds {
    /** `softwareId` 形如 `{hubId}:{资源id}`，两部分都非空时返回 hubId */
    fun parseHubId(softwareId: String): String? {
        val colon = softwareId.indexOf(':')
        // No colon (-1) or a leading colon gives null, e.g. ":x".
        if (colon <= 0) return null
        val hubId = softwareId.substring(0, colon).trim()
        val rest = softwareId.substring(colon + 1).trim()
        if (hubId.isBlank() || rest.isBlank()) return null
        return hubId
    }
}
