/*
 * One page of hot reply DTOs, with the total, a more-pages flag and the page number.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.HotReplyDto

data class HotRepliesPage(
    val items: List<HotReplyDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int,
)
