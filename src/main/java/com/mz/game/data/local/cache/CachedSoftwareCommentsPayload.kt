/*
 * Stores one page of software comments with its total, hasMore, page number and comment config, so
 * a cached page can be turned back into a SoftwareCommentsPage.
 */
package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.CommentConfigDto
import com.mz.game.data.remote.dto.SoftwareCommentDto
import com.mz.game.data.repository.SoftwareCommentsPage

data class CachedSoftwareCommentsPayload(
    val comments: List<SoftwareCommentDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int,
    val commentConfig: CommentConfigDto,
) {
    /**
     * Copies every field unchanged, with no mapping of the comment DTOs.
     */
    fun toPage(): SoftwareCommentsPage = SoftwareCommentsPage(
        comments = comments,
        total = total,
        hasMore = hasMore,
        page = page,
        commentConfig = commentConfig,
    )
}
