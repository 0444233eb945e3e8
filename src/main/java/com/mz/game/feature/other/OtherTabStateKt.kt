/*
 * Builds list cache keys as "hub:sort", appending the trimmed keyword when present.
 */
@file:JvmName("OtherTabStateKt")

package com.mz.game.feature.other

fun otherListCacheKey(hubId: String, sortId: String, keyword: String = ""): String =
    if (keyword.isBlank()) "$hubId:$sortId" else "$hubId:$sortId:${keyword.trim()}"
