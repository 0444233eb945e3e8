/*
 * Draws the button that deletes one reply. A click clears the shared pending reply, then launches
 * a coroutine in the given scope. The coroutine calls the repository and, on success, reloads the
 * replies and then the post into the shared states.
 */
package com.mz.game.feature.hot

import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.HotReplyDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.launch

@Composable
internal fun DeleteReplyButton(
    reply: HotReplyDto,
    scope: kotlinx.coroutines.CoroutineScope,
    repository: HotPostRepository,
    context: android.content.Context,
    repliesLoading: androidx.compose.runtime.MutableState<Boolean>,
    postId: String,
    replySortType: MutableState<String>,
    replies: MutableState<List<HotReplyDto>>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    post: MutableState<HotPostDto?>,
    pendingDeleteReply: MutableState<HotReplyDto?>
) {
    TextButton(onClick = {
        pendingDeleteReply.value = null
        scope.launch {
            // The success value of the Result becomes the toast text.
            val result = repository.deleteReply(reply.id)
            if (result.isSuccess) {
                Toast.makeText(context, result.getOrThrow(), Toast.LENGTH_SHORT).show()
                // Refresh the reply list first, then the post itself
                loadReplies(repository, postId, repliesLoading, replySortType, replies, context)
                loadPost(repository, postId, loading, post, context)
            }
            // On success exceptionOrNull() is null, so only the success branch or the error toast
            // runs.
            result.exceptionOrNull()?.let {
                showErrorToast(context, it, "删除失败")
            }
        }
    }) {
        Text("删除")
    }
}
