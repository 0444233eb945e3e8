/*
 * Decides when a presigned download URL should be fetched again. It prefers the expiry written in
 * the URL's own X-Amz-Date and X-Amz-Expires query parameters, and otherwise assumes a 24-hour
 * lifetime counted from when the URL was issued. Both paths ask for a refresh 30 minutes early,
 * and URLs that are not presigned are never refreshed.
 */
package com.mz.game.download

import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object DownloadPresignPolicy {
    const val PRESIGN_TTL_MS = 24 * 60 * 60 * 1000L
    const val REFRESH_BEFORE_EXPIRY_MS = 30 * 60 * 1000L

    fun shouldRefreshPresignedUrl(
        downloadUrl: String,
        urlIssuedAtMillis: Long,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        if (!DownloadUrlRules.isPresignedDownloadUrl(downloadUrl)) return false
        val expiresAt = parsePresignedUrlExpiresAtMillis(downloadUrl)
        if (expiresAt != null) {
            return nowMillis >= expiresAt - REFRESH_BEFORE_EXPIRY_MS
        }
        // This is the fallback when the URL has no usable expiry. For example, a URL issued at 0
        // gives a refresh point of 86,400,000 − 1,800,000 = 84,600,000 ms, which is 23.5 hours
        // later.
        val refreshAt = urlIssuedAtMillis + PRESIGN_TTL_MS - REFRESH_BEFORE_EXPIRY_MS
        return nowMillis >= refreshAt
    }

    fun parsePresignedUrlExpiresAtMillis(url: String): Long? {
        if (!DownloadUrlRules.isPresignedDownloadUrl(url)) return null
        val amzDate = queryParam(url, "X-Amz-Date") ?: return null
        // A missing, non-numeric, zero or negative lifetime returns null, so the caller uses the
        // issue-time fallback instead.
        val expires = queryParam(url, "X-Amz-Expires")?.toLongOrNull()?.takeIf { it > 0 } ?: return null
        val signedAt = parseAmzDateMillis(amzDate) ?: return null
        return signedAt + expires * 1000L
    }

    private fun queryParam(url: String, name: String): String? {
        val query = url.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) return null
        val prefix = "$name="
        query.split('&').firstOrNull { it.startsWith(prefix, ignoreCase = true) }
            ?.substring(prefix.length)
            ?.let { URLDecoder.decode(it.replace('+', ' '), Charsets.UTF_8.name()) }
            ?.let { return it }
        return null
    }

    private fun parseAmzDateMillis(value: String): Long? = runCatching {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. Any
        // parse failure becomes null.
        SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(value)?.time
    }.getOrNull()
}
