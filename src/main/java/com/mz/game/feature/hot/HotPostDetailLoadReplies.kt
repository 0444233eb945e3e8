package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.HotReplyDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.utils.showErrorToast

internal suspend fun loadReplies(
    repository: HotPostRepository,
    postId: String,
    repliesLoading: MutableState<Boolean>,
    replySortType: MutableState<String>,
    replies: MutableState<List<HotReplyDto>>,
    context: Context,
) {
    repliesLoading.value = true
    // Always fetches every page with the current sort and replaces the whole list. On failure the
    // previous replies stay shown.
    repository.fetchAllReplies(postId, sortType = replySortType.value).fold(
        onSuccess = { replies.value = it },
        onFailure = { showErrorToast(context, it, "加载失败") }
    )
    repliesLoading.value = false
}
