/*
 * Comments plus a separately reported total, defaulting to empty and zero.
 */
package com.mz.game.data.remote.dto

data class CommentListDataDto(
    val comments: List<SoftwareCommentDto> = emptyList(),
    val total: Int = 0,
)
