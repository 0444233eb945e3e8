package com.mz.game.feature.detail

/**
 * Local like state of a comment or reply (flag and count), kept per id by the comments section.
 */
data class LikeData(
    val isZaned: Boolean,
    val zanCount: Int
)
