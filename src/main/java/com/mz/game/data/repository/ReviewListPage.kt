/*
 * Holds one page of reviews, with the total count and whether more pages follow.
 */
package com.mz.game.data.repository

data class ReviewListPage<T>(
    val items: List<T>,
    val total: Int,
    val hasMore: Boolean
)
