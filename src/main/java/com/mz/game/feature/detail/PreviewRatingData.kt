package com.mz.game.feature.detail

/**
 * 评分数据
 */
data class PreviewRatingData(
    val avgRating: Float,
    val totalCount: Int,
    val starIntervals: List<Int> = listOf(2, 5, 12, 28, 53)
)
