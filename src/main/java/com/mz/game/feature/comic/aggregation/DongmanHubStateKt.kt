/*
 * Maps a query to a cache key. A non-blank trimmed keyword gives "search:<kw>" on every channel;
 * otherwise the key is "ch:<id>".
 */
@file:JvmName("DongmanHubStateKt")

package com.mz.game.feature.comic.aggregation

internal fun dongmanListCacheKey(keyword: String, channelId: Int): String {
    val kw = keyword.trim()
    return if (kw.isNotBlank()) {
        "search:$kw"
    } else {
        "ch:$channelId"
    }
}
