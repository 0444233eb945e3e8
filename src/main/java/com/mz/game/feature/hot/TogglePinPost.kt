/*
 * Sends the inverse of the post's pinned flag to the repository. On success it shows the returned
 * message and reloads the post state; a failure shows an error toast instead.
 */
package com.mz.game.feature.hot

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.utils.showErrorToast

internal suspend fun togglePinPost(
    repository: HotPostRepository,
    currentPost: HotPostDto?,
    context: android.content.Context,
    postId: String,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    post: MutableState<HotPostDto?>
) {
    // currentPost must be non-null, or `!!` throws before any request. A post with pinned true
    // sends false.
    val result = repository.pinPost(currentPost!!.id, !currentPost.pinned)
    if (result.isSuccess) {
        Toast.makeText(context, result.getOrThrow(), Toast.LENGTH_SHORT).show()
        loadPost(repository, postId, loading, post, context)
    }
    result.exceptionOrNull()?.let {
        showErrorToast(context, it, "顶置失败")
    }
}
