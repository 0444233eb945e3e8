package com.mz.game.feature.detail

import com.mz.game.data.remote.dto.ReplyCommentDto

/**
 * 回复分页状态管理
 */
data class ReplyPageState(
    val currentPage: Int = 0,
    val replies: List<ReplyCommentDto> = emptyList(),
    val hasMore: Boolean = true,
    val isLoading: Boolean = false,
    val error: String? = null
)
