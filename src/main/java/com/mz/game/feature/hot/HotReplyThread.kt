package com.mz.game.feature.hot

import com.mz.game.data.remote.dto.HotReplyDto

/**
 * Equality and copy compare both the root reply and its children list. `children` holds only
 * direct replies to `root`, oldest first by `createdAt`.
 */
data class HotReplyThread(
    val root: HotReplyDto,
    val children: List<HotReplyDto>
)
