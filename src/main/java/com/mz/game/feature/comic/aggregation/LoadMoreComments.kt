/*
 * Appends the next page of a video's comments to caller-owned Compose state, asking the repository
 * for page + 1 and advancing the page only when the fetch succeeds.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.mz.game.data.remote.dongman.DongmanCommentItem
import com.mz.game.data.repository.DongmanRepository

internal suspend fun LoadMoreComments(
    repository: DongmanRepository,
    context: Context,
    videoId: Long,
    loadingMore: MutableState<Boolean>,
    page: MutableIntState,
    items: MutableState<List<DongmanCommentItem>>,
    total: MutableIntState,
){
    loadingMore.value = true
    repository.fetchComments(context, videoId, page.intValue + 1).onSuccess { result ->
        // Skip comments already shown to avoid duplicates across pages
        val existingIds = items.value.map { it.id }.toSet()
        items.value = items.value + result.items.filter { it.id !in existingIds }
        // A total of zero or less keeps the old count; a result total of 0 leaves an earlier 40 in
        // place.
        total.intValue = result.total.takeIf { it > 0 } ?: total.intValue
        page.intValue = page.intValue + 1
    }
    // Reset whether or not the fetch succeeded.
    loadingMore.value = false
}
