/*
 * Renders a delete button for a comment or reply and, on tap, launches a coroutine in the caller's
 * scope that asks SoftwareRepository to delete the item by deleteId. The shared deleting flag
 * disables the button and swaps its label until the request ends. On success the pending-delete
 * pair is cleared and the comment list is reloaded from page 1. A reply, marked by a non-null
 * parentId, also gets loadReplyFirstPage called for its parent.
 */
package com.mz.game.feature.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mz.game.data.remote.dto.CommentConfigDto
import com.mz.game.data.remote.dto.SoftwareCommentDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DeleteCommentButton(
    scope: CoroutineScope,
    softwareRepository: SoftwareRepository,
    deleteId: String,
    context: Context,
    parentId: String?,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    commentTargetId: String,
    sortType: State<String>,
    commentConfig: MutableState<CommentConfigDto?>,
    comments: MutableState<List<SoftwareCommentDto>>,
    replyStates: SnapshotStateMap<String, ReplyPageState>,
    total: MutableIntState,
    currentPage: MutableIntState,
    hasMore: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    pendingDelete: MutableState<Pair<String, String>?>,
    likeStatus: MutableState<Map<String, LikeData>>,
    replyLikeStatus: MutableState<Map<String, LikeData>>
) {
    // The click lambda is kept across recompositions and rebuilt only when a listed key changes;
    // the state holders it touches are read and written through .value when it runs.
    val onClick: () -> Unit = remember(scope, softwareRepository, deleteId, parentId, loadingMore, loading, commentTargetId, sortType, commentConfig, comments, replyStates, total, currentPage, hasMore, context) {
        {
            scope.launch {
                // Set before the request so the button below turns disabled, blocking a second
                // delete of the same id while one is running.
                deleting.value = true
                val result = softwareRepository.deleteSoftwareComment(deleteId)
                // The repository returns a Result; its success value is the message shown in the
                // short toast.
                result.onSuccess { msg ->
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    pendingDelete.value = null
                    
                    // A null parentId marks a top-level comment, so only the main list is
                    // refetched, asking for page 1 with append off.
                    if (parentId == null) {
                        loadComments(
                            softwareRepository = softwareRepository,
                            targetId = commentTargetId,
                            loadingMore = loadingMore,
                            loading = loading,
                            sortType = sortType,
                            replyStates = replyStates,
                            commentConfig = commentConfig,
                            comments = comments,
                            likeStatus = likeStatus,
                            replyLikeStatus = replyLikeStatus,
                            total = total,
                            currentPage = currentPage,
                            hasMore = hasMore,
                            context = context,
                            targetPage = 1,
                            append = false
                        )
                    } else {
                        // For a reply, the parent's entry in replyStates is refreshed by parentId
                        // first, then the top-level list is refetched the same way as above.
                        loadReplyFirstPage(scope, replyStates, softwareRepository, parentId)
                        loadComments(
                            softwareRepository = softwareRepository,
                            targetId = commentTargetId,
                            loadingMore = loadingMore,
                            loading = loading,
                            sortType = sortType,
                            replyStates = replyStates,
                            commentConfig = commentConfig,
                            comments = comments,
                            likeStatus = likeStatus,
                            replyLikeStatus = replyLikeStatus,
                            total = total,
                            currentPage = currentPage,
                            hasMore = hasMore,
                            context = context,
                            targetPage = 1,
                            append = false
                        )
                    }
                }
                // On failure the error goes to showErrorToast with a fixed fallback text, and
                // pendingDelete keeps its value.
                result.onFailure { err ->
                    showErrorToast(context, err, "删除失败")
                }
                // Reset after either branch, so the button enables again whether the delete
                // succeeded or failed.
                deleting.value = false
            }
        }
    }

    // Both enabled and the label read deleting.value, so the button recomposes each time the flag
    // flips.
    TextButton(
        onClick = onClick,
        enabled = !deleting.value
    ) {
        Text(
            text = if (deleting.value) "删除中..." else "删除",
            color = MaterialTheme.colorScheme.error
        )
    }
}
