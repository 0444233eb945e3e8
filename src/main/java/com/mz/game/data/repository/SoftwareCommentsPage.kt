/*
 * Holds one page of software comments with their total, more-pages flag and page number, plus the
 * comment configuration that came with that page.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.CommentConfigDto
import com.mz.game.data.remote.dto.SoftwareCommentDto

data class SoftwareCommentsPage(
    val comments: List<SoftwareCommentDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int,
    val commentConfig: CommentConfigDto
)
