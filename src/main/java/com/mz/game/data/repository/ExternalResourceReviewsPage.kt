/*
 * One page of external resource reviews as DTOs, with the total, a more-pages flag and the page
 * number.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.ExternalResourceReviewDto

data class ExternalResourceReviewsPage(
    val reviews: List<ExternalResourceReviewDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int,
)
