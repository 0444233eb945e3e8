package com.mz.game.feature.detail

/**
 * 评论数据
 */
data class PreviewComment(
    val id: Int,
    val nickname: String,
    val content: String,
    val likeCount: Int,
    val time: String
)
