/*
 * Reply comments plus a total count, both empty or zero when absent.
 */
package com.mz.game.data.remote.dto

data class ReplyListDataDto(
    val comments: List<ReplyCommentDto> = emptyList(),
    val total: Int = 0
)
