/*
 * Loads the next page of review software when a stream of booleans asks for it, appending the
 * result to shared Compose states. Each true emission starts one append load at the page held in
 * nextPage, while a false emission or a load already in progress is ignored.
 */
package com.mz.game.feature.review

import android.content.Context

import com.mz.game.data.remote.dto.ReviewSoftwareItemDto
import com.mz.game.data.repository.ReviewRepository

import kotlinx.coroutines.flow.FlowCollector

internal class ReviewSoftwareTabLoadMoreCollector(
    private val reviewRepository: ReviewRepository,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val items: androidx.compose.runtime.MutableState<List<ReviewSoftwareItemDto>>,
    private val hasMore: androidx.compose.runtime.MutableState<Boolean>,
    private val nextPage: androidx.compose.runtime.MutableIntState,
    private val context: Context
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Checking loadingMore keeps repeated true signals from starting overlapping appends of
        // the same page.
        if (!value || loadingMore.value) return
        loadPage(
            repository = reviewRepository,
            targetPage = nextPage.intValue,
            append = true,
            loading = loading,
            loadingMore = loadingMore,
            errorMessage = errorMessage,
            items = items,
            hasMore = hasMore,
            nextPage = nextPage,
            context = context
        )
    }
}
