/*
 * Collects a boolean flow and asks loadHotPostPage for the next page of hot posts when true
 * arrives. It hands over every shared Compose state it holds, and it reads the page number from
 * nextPage at the moment each value is emitted.
 */
package com.mz.game.feature.review

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.ReviewHotPostItemDto
import com.mz.game.data.repository.ReviewRepository
import kotlinx.coroutines.flow.FlowCollector

internal class HotTabLoadMoreCollector(
    private val loadingMore: MutableState<Boolean>,
    private val nextPage: MutableIntState,
    private val repository: ReviewRepository,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val items: MutableState<List<ReviewHotPostItemDto>>,
    private val hasMore: MutableState<Boolean>,
    private val context: Context,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are ignored. A true value is also dropped while loadingMore is set, so
        // repeated signals cannot start a second load during one that is in progress.
        if (value && !loadingMore.value) {
            loadHotPostPage(
                repository,
                loadingMore,
                loading,
                errorMessage,
                items,
                hasMore,
                nextPage,
                context,
                nextPage.intValue,
                true,
            )
        }
    }
}
