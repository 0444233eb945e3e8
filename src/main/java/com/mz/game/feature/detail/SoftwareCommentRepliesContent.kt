/*
 * Renders the replies under one software comment, followed by a single footer chosen from the
 * reply page state. For each reply, the like state comes from replyLikeStatus when it has an entry
 * for that reply, and from the reply itself otherwise. Only the reply whose id matches
 * highlightReplyId receives the bring-into-view requester. The composable holds no state of its
 * own: every click is passed to a callback with the reply's id or the reply itself, and the
 * footer's retry or load-more action calls back into the page loaders.
 */
package com.mz.game.feature.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mz.game.data.remote.dto.ReplyCommentDto
import com.mz.game.data.remote.dto.SoftwareCommentDto

@Composable
internal fun SoftwareCommentRepliesContent(
    replyState: ReplyPageState,
    colorScheme: ColorScheme,
    onLoadReplyFirstPage: () -> Unit,
    onLoadReplyNextPage: () -> Unit,
    comment: SoftwareCommentDto,
    replyLikeStatus: Map<String, LikeData>,
    highlightReplyId: String?,
    replyBringIntoViewRequester: BringIntoViewRequester,
    likingReplyId: String?,
    canDeleteReply: (ReplyCommentDto) -> Boolean,
    onReplyToReply: (String) -> Unit,
    onReplyLikeClick: (ReplyCommentDto) -> Unit,
    onDeleteReplyClick: (String) -> Unit,
    onUserClick: (String, String) -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Replies are drawn in list order, and ids are compared against the like map, the
        // highlight id and the liking id on each recomposition.
        replyState.replies.forEach { reply: ReplyCommentDto ->
            val likeInfo = replyLikeStatus[reply.id]
            // A map entry replaces both server values. For example, a reply with isZaned false and
            // zanCount 3, whose entry holds true and 4, is shown as liked with 4.
            val currentIsZaned = if (likeInfo != null) likeInfo.isZaned else reply.isZaned
            val currentZanCount = if (likeInfo != null) likeInfo.zanCount else reply.zanCount
            val isHighlighted = reply.id == highlightReplyId
            ReplyCommentItem(
                reply = reply,
                isHighlighted = isHighlighted,
                bringIntoViewRequester = if (reply.id == highlightReplyId) replyBringIntoViewRequester else null,
                currentIsZaned = currentIsZaned,
                currentZanCount = currentZanCount,
                isLiking = likingReplyId == reply.id,
                canDelete = canDeleteReply(reply),
                onReplyToReply = { onReplyToReply(reply.id) },
                onLikeClick = { onReplyLikeClick(reply) },
                onDeleteClick = { onDeleteReplyClick(reply.id) },
                onUserClick = onUserClick
            )
        }

        when {
            // The when runs only its first matching branch, so while a load is running the spinner
            // hides any error, empty, or load-more footer.
            replyState.isLoading -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp))
                }
            }

            // Tapping the error retries based on progress. A currentPage of 0 or below reloads the
            // first page, while a currentPage of 2, for example, requests the next page.
            replyState.error != null -> {
                val errorMessage = replyState.error
                Text(
                    text = errorMessage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp)
                        .clickable(onClick = {
                            if (replyState.currentPage <= 0) {
                                onLoadReplyFirstPage()
                            } else {
                                onLoadReplyNextPage()
                            }
                        }),
                    color = colorScheme.error,
                    fontSize = 12.sp
                )
            }

            // Loading and error are already ruled out by the earlier branches. This branch catches
            // a comment whose replyNum says replies exist while none were loaded, for example
            // replyNum 5 with an empty list.
            replyState.replies.isEmpty() && !replyState.isLoading && replyState.error == null && comment.replyNum > 0 -> {
                Text(
                    text = "回复加载为空，点击重试",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp)
                        .clickable(onClick = onLoadReplyFirstPage),
                    color = colorScheme.primary,
                    fontSize = 12.sp
                )
            }

            // Requiring at least one loaded reply keeps the load-more link from showing on an
            // empty list.
            replyState.hasMore && replyState.replies.isNotEmpty() -> {
                Text(
                    text = "展开更多回复",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp)
                        .clickable(onClick = onLoadReplyNextPage),
                    color = colorScheme.primary,
                    fontSize = 12.sp
                )
            }

            // This is reached when hasMore is false. If the list is empty and replyNum is 0, no
            // branch matches and no footer is drawn.
            replyState.replies.isNotEmpty() -> {
                Text(
                    text = "已显示全部回复",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    color = Color.LightGray,
                    fontSize = 12.sp
                )
            }
        }
    }
}
