package com.mz.game.feature.review

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.ReviewHotPostItemDto
import com.mz.game.data.remote.dto.ReviewSoftwareItemDto
import com.mz.game.data.repository.ReviewRepository
import com.mz.game.utils.showErrorToast
import com.mz.game.utils.userFacingMessage

/**
 * Loads page [targetPage] of the pending software queue. A first page replaces the list and its
 * failure becomes the tab's error text; a further page is appended (rows already shown are
 * skipped) and its failure only toasts, keeping the list.
 */
internal suspend fun loadPage(
    repository: ReviewRepository,
    targetPage: Int,
    append: Boolean,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    items: MutableState<List<ReviewSoftwareItemDto>>,
    hasMore: MutableState<Boolean>,
    nextPage: MutableIntState,
    context: Context,
) {
    if (append) {
        loadingMore.value = true
    } else {
        loading.value = true
        errorMessage.value = null
    }
    repository.fetchPendingSoftware(targetPage)
        .onSuccess { page ->
            val shown = items.value.map { it.id }.toSet()
            items.value = if (append) items.value + page.items.filter { it.id !in shown } else page.items
            hasMore.value = page.hasMore
            nextPage.intValue = targetPage + 1
        }
        .onFailure {
            if (append) showErrorToast(context, it, "加载更多失败") else errorMessage.value = it.userFacingMessage("加载失败")
        }
    loading.value = false
    loadingMore.value = false
}

/** The hot-post queue's page loader; as [loadPage], with "" for "no error". */
internal suspend fun loadHotPostPage(
    repository: ReviewRepository,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    items: MutableState<List<ReviewHotPostItemDto>>,
    hasMore: MutableState<Boolean>,
    nextPage: MutableIntState,
    context: Context,
    page: Int,
    append: Boolean,
) {
    if (append) {
        loadingMore.value = true
    } else {
        loading.value = true
        errorMessage.value = ""
    }
    repository.fetchPendingHotPosts(page)
        .onSuccess { result ->
            val shown = items.value.map { it.id }.toSet()
            items.value = if (append) items.value + result.items.filter { it.id !in shown } else result.items
            hasMore.value = result.hasMore
            nextPage.intValue = page + 1
        }
        .onFailure {
            if (append) showErrorToast(context, it, "加载更多失败") else errorMessage.value = it.userFacingMessage("加载失败").orEmpty()
        }
    loading.value = false
    loadingMore.value = false
}
