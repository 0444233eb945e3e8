package com.mz.game.feature.detail

/**
 * Private to this file, so nothing outside LikeData.kt can construct it.
 */
private data class LikeData(
    val isZaned: Boolean,
    val zanCount: Int
)
