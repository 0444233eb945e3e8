/*
 * Draws one software comment as a composable block that a parent places inside a Column: an
 * optional highlight stripe, the author header, the body text, an action bar and, when expanded, a
 * reply panel. The class only renders, and every state value and callback comes in through the
 * constructor. The parent owns the like, pin and paging state and the reply-expanded flag, which
 * is a shared MutableState that this item both reads and writes. Reply rendering and paging are
 * handed off to SoftwareCommentRepliesContent, which gets the reply-level callbacks unchanged.
 */
package com.mz.game.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.ThumbUpOffAlt
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mz.game.data.remote.dto.ReplyCommentDto
import com.mz.game.data.remote.dto.SoftwareCommentDto
import com.mz.game.ui.component.MemberBadgeChip
import com.mz.game.utils.FormatRelativeTime

/**
 * Takes a fixed snapshot of the values for one comment, so the parent has to build a new instance
 * whenever likeNum, isLiked, liking, pinning or replyState change. The only value that stays live
 * across recompositions is replyExpanded, because it is a MutableState.
 */
internal class GameDetailCommentsSectionSoftwareCommentItem6(
    private val isHighlighted: Boolean,
    private val colorScheme: ColorScheme,
    private val highlightReplyId: String?,
    private val comment: SoftwareCommentDto,
    private val onUserClick: (String, String) -> Unit,
    private val replyExpanded: MutableState<Boolean>,
    private val onToggleReplies: (Boolean) -> Unit,
    private val canPinComments: Boolean,
    private val pinning: Boolean,
    private val onPinClick: () -> Unit,
    private val canDelete: Boolean,
    private val onDeleteClick: () -> Unit,
    private val onReplyClick: () -> Unit,
    private val liking: Boolean,
    private val onLikeClick: () -> Unit,
    private val likeNum: Int,
    private val isLiked: Boolean,
    private val replyState: ReplyPageState,
    private val onLoadReplyFirstPage: () -> Unit,
    private val onLoadReplyNextPage: () -> Unit,
    private val replyLikeStatus: Map<String, LikeData>,
    private val replyBringIntoViewRequester: BringIntoViewRequester,
    private val likingReplyId: String?,
    private val canDeleteReply: (ReplyCommentDto) -> Boolean,
    private val onReplyToReply: (String) -> Unit,
    private val onReplyLikeClick: (ReplyCommentDto) -> Unit,
    private val onDeleteReplyClick: (String) -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // IntrinsicSize.Min sizes the row to the column's measured height. Without it, the
        // stripe's fillMaxHeight would stretch to the incoming maximum constraint instead of
        // matching the comment.
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The 4 dp stripe in the primary color appears only for a highlighted comment and
            // takes width away from the content beside it.
            if (isHighlighted) {
                Box(modifier = Modifier.width(4.dp).fillMaxHeight().background(colorScheme.primary))
            }

            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The label marks the comment itself as the target only when no reply id is being
                // highlighted. If highlightReplyId is non-blank, the highlight points at a reply,
                // so this label is skipped even though the stripe still shows.
                if (isHighlighted && highlightReplyId.isNullOrBlank()) {
                    CommentHighlightLabel(text = "相关评论")
                }
                // The header becomes clickable when at least one identity field is non-blank. When
                // userId, username and nickname are all blank, the plain Modifier leaves the
                // header inert.
                val userClickModifier = if (comment.userId.isBlank() && comment.username.isBlank() && comment.nickname.isBlank()) {
                    Modifier
                } else {
                    Modifier.clickable {
                        // The name passed to the click handler prefers username and falls back to
                        // nickname. userId can still be blank here if only a name is present.
                        val clickName = comment.username.ifBlank { comment.nickname }
                        onUserClick(comment.userId, clickName)
                    }
                }
                Row(modifier = userClickModifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    CommentAvatar(usertx = comment.usertx, isMember = comment.isMember)
                    Column(modifier = Modifier.padding(start = 12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The displayed name uses the opposite order: nickname first, then
                            // username, then a fixed literal. A comment with nickname "" and
                            // username "abc" therefore shows "abc" and also reports "abc" on
                            // click.
                            Text(text = comment.nickname.ifBlank { comment.username }.ifBlank { "用户" }, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            if (comment.isMember) {
                                MemberBadgeChip(Modifier.padding(start = 6.dp), true)
                            }
                            if (comment.isPinned) {
                                CommentHighlightLabel(
                                    text = "顶置",
                                    modifier = Modifier.padding(start = 8.dp, bottom = 0.dp)
                                )
                            }
                            CommentTitles(title = comment.title)
                        }
                        // The raw comdate value is handed straight to FormatRelativeTime, which
                        // turns it into the relative time shown here.
                        Text(text = FormatRelativeTime(comment.comdate), modifier = Modifier.padding(top = 2.dp), color = Color.Gray, fontSize = 12.sp)
                    }
                }
                Text(text = comment.content, modifier = Modifier.padding(top = 10.dp).fillMaxWidth(), fontSize = 15.sp)
                Row(modifier = Modifier.padding(top = 4.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // This row is always clickable, but the handler does nothing when replyNum is
                    // 0, so comments with no replies cannot be expanded.
                    Row(
                        modifier = Modifier.clickable {
                            if (comment.replyNum > 0) {
                                // The flag is flipped before the callback runs, so the callback
                                // receives the new value. Going from collapsed to expanded calls
                                // onToggleReplies(true).
                                replyExpanded.value = !replyExpanded.value
                                onToggleReplies(replyExpanded.value)
                            }
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (comment.replyNum > 0) {
                            // The collapsed label puts the count into the text. With replyNum 3,
                            // the count 3 appears inside the label string, and the arrow points
                            // down until the comment is expanded.
                            val labelReply = if (replyExpanded.value) "收起回复" else "展开其他${comment.replyNum}条回复"
                            Text(text = labelReply, modifier = Modifier.padding(end = 4.dp), color = colorScheme.primary, fontSize = 13.sp)
                            val icon = if (replyExpanded.value) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown
                            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = colorScheme.primary)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (canPinComments) {
                            // The pin button is disabled while a pin request is in flight. Its
                            // icon reflects the comment's current isPinned, not the pending
                            // result.
                            TextButton(onClick = onPinClick, modifier = Modifier.height(36.dp), enabled = !pinning) {
                                if (comment.isPinned) {
                                    Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = "已顶置", tint = colorScheme.primary)
                                } else {
                                    Icon(imageVector = Icons.Outlined.Info, contentDescription = "置顶", tint = colorScheme.primary)
                                }
                            }
                        }
                        if (canDelete) {
                            // Delete has no in-progress flag, so repeated taps each call
                            // onDeleteClick.
                            TextButton(onClick = onDeleteClick, modifier = Modifier.height(36.dp)) {
                                Icon(imageVector = Icons.Outlined.Delete, contentDescription = "删除", tint = colorScheme.primary)
                            }
                        }
                        IconButton(onClick = onReplyClick, modifier = Modifier.size(36.dp)) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "回复", tint = colorScheme.primary)
                        }
                        // While liking is true the button is disabled, and a spinner replaces both
                        // the count and the thumb icon.
                        IconButton(onClick = onLikeClick, modifier = Modifier.size(36.dp), enabled = !liking) {
                            if (liking) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            } else {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The count and liked state come from likeNum and isLiked
                                    // rather than from comment, so the parent decides which values
                                    // are shown.
                                    Text(text = likeNum.toString(), modifier = Modifier.padding(end = 4.dp), fontSize = 12.sp)
                                    val likeTint = if (isLiked) colorScheme.primary else Color.Gray
                                    Icon(imageVector = if (isLiked) Icons.Filled.ThumbUp else Icons.Filled.ThumbUpOffAlt, contentDescription = if (isLiked) "已点赞" else "点赞", tint = likeTint)
                                }
                            }
                        }
                    }
                }
                // The reply panel is composed only while the shared flag is true. Collapsing
                // removes it from composition entirely instead of hiding it.
                if (replyExpanded.value) {
                    Surface(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), shape = RoundedCornerShape(12.dp), color = colorScheme.surfaceVariant.copy(alpha = 0.9f)) {
                        // Paging state, per-reply like status, the highlighted reply id and its
                        // BringIntoViewRequester are forwarded as they are. onUserClick is reused
                        // so that reply authors are handled the same way as the comment author.
                        SoftwareCommentRepliesContent(
                            replyState = replyState,
                            colorScheme = colorScheme,
                            onLoadReplyFirstPage = onLoadReplyFirstPage,
                            onLoadReplyNextPage = onLoadReplyNextPage,
                            comment = comment,
                            replyLikeStatus = replyLikeStatus,
                            highlightReplyId = highlightReplyId,
                            replyBringIntoViewRequester = replyBringIntoViewRequester,
                            likingReplyId = likingReplyId,
                            canDeleteReply = canDeleteReply,
                            onReplyToReply = onReplyToReply,
                            onReplyLikeClick = onReplyLikeClick,
                            onDeleteReplyClick = onDeleteReplyClick,
                            onUserClick = onUserClick
                        )
                    }
                }
            }
        }
    }
}
