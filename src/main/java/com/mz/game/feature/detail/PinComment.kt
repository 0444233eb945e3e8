/*
 * Flips the pinned flag of one comment on the server and reports the outcome with a toast. On
 * success it reloads the comment list from its first page, passing along all the shared screen
 * state. The pinning id state names the comment whose request is in progress, from before the call
 * until after any reload has finished.
 */
package com.mz.game.feature.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mz.game.data.remote.dto.CommentConfigDto
import com.mz.game.data.remote.dto.SoftwareCommentDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.utils.showErrorToast

internal suspend fun pinComment(
    comment: SoftwareCommentDto,
    repository: SoftwareRepository,
    pinningCommentIdState: MutableState<String?>,
    context: Context,
    commentTargetId: String,
    loadingMoreState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    sortTypeState: State<String>,
    replyStates: SnapshotStateMap<String, ReplyPageState>,
    commentConfigState: MutableState<CommentConfigDto?>,
    commentsState: MutableState<List<SoftwareCommentDto>>,
    likeStatusState: MutableState<Map<String, LikeData>>,
    replyLikeStatusState: MutableState<Map<String, LikeData>>,
    totalState: MutableIntState,
    currentPageState: MutableIntState,
    hasMoreState: MutableState<Boolean>
) {
    // Marks this comment as the one being pinned; it stays set until the end of the function.
    pinningCommentIdState.value = comment.id

    // The requested state is the opposite of the comment's current flag, so an already pinned
    // comment gets unpinned.
    repository.pinSoftwareComment(
        comment.id,
        !comment.isPinned
    )
        .onSuccess {
            // The success value of the repository call becomes the toast text.
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            // Reload from the first page so the pinned order is reflected.
            loadComments(
                softwareRepository = repository,
                targetId = commentTargetId,
                loadingMore = loadingMoreState,
                loading = loadingState,
                sortType = sortTypeState,
                replyStates = replyStates,
                commentConfig = commentConfigState,
                comments = commentsState,
                likeStatus = likeStatusState,
                replyLikeStatus = replyLikeStatusState,
                total = totalState,
                currentPage = currentPageState,
                hasMore = hasMoreState,
                context = context,
                targetPage = 1,
                append = false
            )
        }
        .onFailure {
            showErrorToast(context, it, "顶置操作失败")
        }

    // loadComments is awaited inside onSuccess, so on success this runs only after the first-page
    // reload finishes; on failure it runs right after the error toast.
    pinningCommentIdState.value = null
}
