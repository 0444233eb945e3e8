package com.mz.game.data.remote.dto

/**
 * One software submission for the review center; item is null when the request failed.
 */
data class ReviewSoftwareDetailResponse(
    val success: Boolean = false,
    val item: ReviewSoftwareItemDto? = null,
    val message: String? = null,
    val error: String? = null
)
