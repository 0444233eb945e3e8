/*
 * Holds cached pinned hot posts; items defaults to an empty list.
 */
package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.HotPostDto

data class CachedPinnedHotPostsPayload(
    val items: List<HotPostDto> = emptyList(),
)
