/*
 * Holds one page of reply comments with their total count, more-pages flag and page number.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.ReplyCommentDto

data class SoftwareCommentRepliesPage(
    val comments: List<ReplyCommentDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int
)
