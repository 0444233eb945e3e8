/*
 * One page of reviews with page, size, total, a nullable list and an error.
 */
package com.mz.game.data.remote.dto

data class ExternalResourceReviewsResponse(
    val success: Boolean = false,
    val page: Int = 1,
    val size: Int = 20,
    val total: Int = 0,
    val list: List<ExternalResourceReviewDto>? = null,
    val error: String? = null,
)
