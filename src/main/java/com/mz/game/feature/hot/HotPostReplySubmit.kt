/*
 * Sends a reply to a hot post and, on success, clears the composer and reloads both the reply list
 * and the post through loadReplies and loadPost. submittingReply is set before the request and
 * cleared after it, on both the success and failure paths.
 */
package com.mz.game.feature.hot

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.HotReplyDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.utils.showErrorToast

internal suspend fun submitHotPostReply(
    repository: HotPostRepository,
    postId: String,
    replyImages: SnapshotStateList<ReplyComposerImage>,
    submittingReply: MutableState<Boolean>,
    replyText: MutableState<String>,
    replyTarget: MutableState<HotReplyDto?>,
    context: Context,
    repliesLoading: MutableState<Boolean>,
    replySortType: MutableState<String>,
    replies: MutableState<List<HotReplyDto>>,
    loading: MutableState<Boolean>,
    post: MutableState<HotPostDto?>
) {
    submittingReply.value = true
    // The text is trimmed before sending; replyId is null when no reply is targeted, and image
    // keys are sent in list order.
    val result = repository.createReply(
        postId = postId,
        content = replyText.value.trim(),
        replyId = replyTarget.value?.id,
        imageKeys = replyImages.map { it.key }
    )
    if (result.isSuccess) {
        Toast.makeText(context, result.getOrThrow(), Toast.LENGTH_SHORT).show()
        // The draft is cleared only on success, so a failed send keeps the text, target and images
        // for another try.
        replyText.value = ""
        replyTarget.value = null
        replyImages.clear()
        loadReplies(repository, postId, repliesLoading, replySortType, replies, context)
        loadPost(repository, postId, loading, post, context)
    }
    // This runs only when the request failed, since exceptionOrNull returns null on success.
    result.exceptionOrNull()?.let { showErrorToast(context, it, "回复失败") }
    submittingReply.value = false
}
