package com.mz.game.data.remote.dto

/**
 * 应用评分请求
 */
data class SoftwareRatingRequest(
    val rating: Int
)
