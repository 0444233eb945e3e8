/*
 * Holds the fixed host of a CDN proxy line as a ready-made node candidate, and recognizes that
 * host or the older ones by exact match.
 */
package com.mz.game.data.remote.comic

/** 赞赏会员 CDN 加速线路。 */
object ComicMemberProxyLine {
    const val HOST = "api-cdn.app.example"

    val candidate = ComicNodeCandidate(
        host = HOST,
        label = "赞赏会员 CDN 加速",
    )

    fun isProxyHost(host: String): Boolean {
        // Input is only trimmed, so a scheme or a trailing slash prevents a match.
        val normalized = host.trim()
        return normalized == HOST || normalized in LEGACY_PROXY_HOSTS
    }

    private val LEGACY_PROXY_HOSTS = setOf(
        "cdn.app.example",
        "cn-api.app.example",
    )
}
