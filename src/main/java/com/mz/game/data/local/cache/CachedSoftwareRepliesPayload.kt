/*
 * Caches one page of replies to a software comment, together with its paging state.
 */
package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.ReplyCommentDto
import com.mz.game.data.repository.SoftwareCommentRepliesPage

data class CachedSoftwareRepliesPayload(
    val comments: List<ReplyCommentDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int,
) {
    /**
     * A direct field copy, and unlike the comments payload it carries no comment config.
     */
    fun toPage(): SoftwareCommentRepliesPage = SoftwareCommentRepliesPage(
        comments = comments,
        total = total,
        hasMore = hasMore,
        page = page,
    )
}
