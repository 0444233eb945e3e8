/*
 * Renders the publish button for the comment dialog. On click, it posts the trimmed draft through
 * the repository inside the given coroutine scope. All screen state arrives as Compose state
 * holders owned by the caller, which this class reads and writes directly. On success it closes
 * the dialog, clears the reply target, reloads the first page of comments, and refreshes the
 * parent comment's first reply page when one was set. On failure it shows an error toast and
 * leaves the draft and dialog as they were.
 */
package com.mz.game.feature.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mz.game.data.remote.dto.CommentConfigDto
import com.mz.game.data.remote.dto.SoftwareCommentDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 发布/提交中按钮：提交评论后刷新评论列表，回复时再刷新所回复评论的首页回复。 */
class CommentSubmitButton(
    private val scope: CoroutineScope,
    private val softwareRepository: SoftwareRepository,
    private val commentTargetId: String,
    private val context: Context,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val sortType: State<String>,
    private val commentConfig: MutableState<CommentConfigDto?>,
    private val comments: MutableState<List<SoftwareCommentDto>>,
    private val replyStates: SnapshotStateMap<String, ReplyPageState>,
    private val total: MutableIntState,
    private val currentPage: MutableIntState,
    private val hasMore: MutableState<Boolean>,
    private val commentSubmitting: MutableState<Boolean>,
    private val commentDraft: MutableState<String>,
    private val replyTargetId: MutableState<String?>,
    private val showCommentDialog: MutableState<Boolean>,
    private val replyParentCommentId: MutableState<String?>,
    private val likeStatus: MutableState<Map<String, LikeData>>,
    private val replyLikeStatus: MutableState<Map<String, LikeData>>
) {
    @Composable
    operator fun invoke() {
        // Clicks are accepted only while no submission is running and the trimmed draft has at
        // least two characters, so " a " (trimmed to "a", length 1) keeps the button disabled.
        TextButton(
            onClick = {
                scope.launch {
                    // Set before the request so the button disables and its label switches to
                    // "提交中..." for the whole round trip, blocking duplicate posts.
                    commentSubmitting.value = true
                    // The content is trimmed here as well, matching the length check that enables
                    // the button.
                    val result = softwareRepository.postSoftwareComment(
                        softwareId = commentTargetId,
                        content = commentDraft.value.trim(),
                        replyTo = replyTargetId.value
                    )
                    // The parent comment id is copied into a local first because it is reset to
                    // null just after, and the reply refresh further down still needs it.
                    result.onSuccess { message ->
                        val replyParentForRefresh = replyParentCommentId.value
                        showCommentDialog.value = false
                        replyTargetId.value = null
                        replyParentCommentId.value = null
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        // Requests page 1 with append set to false, so the comment list is fetched
                        // again from the start under the current sortType instead of being
                        // extended.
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
                        // Runs only when a parent comment id was set before submitting; that
                        // comment's first reply page is then loaded again in the same scope.
                        if (replyParentForRefresh != null) {
                            loadReplyFirstPage(
                                scope = scope,
                                replyStates = replyStates,
                                softwareRepository = softwareRepository,
                                commentId = replyParentForRefresh
                            )
                        }
                    }.onFailure { error ->
                        showErrorToast(context, error, "发表失败")
                    }
                    // Reached after either the success or the failure branch, re-enabling the
                    // button and restoring the "发布" label.
                    commentSubmitting.value = false
                }
            },
            enabled = !commentSubmitting.value && commentDraft.value.trim().length >= 2
        ) {
            Text(if (commentSubmitting.value) "提交中..." else "发布")
        }
    }
}
