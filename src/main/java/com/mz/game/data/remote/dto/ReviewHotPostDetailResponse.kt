/*
 * Wraps one hot post detail; post stays null when none is returned.
 */
package com.mz.game.data.remote.dto

data class ReviewHotPostDetailResponse(
    val success: Boolean = false,
    val post: ReviewHotPostItemDto? = null,
    val message: String? = null,
    val error: String? = null,
)
