/*
 * Renders one reply thread of a lazy list by index and wires its expand, reply, like, pin, delete
 * and author callbacks into HotReplyThreadCard. The constructor captures the surrounding screen's
 * state, and Content is called once per list item. The row writes to shared MutableState holders
 * (replyTarget, replies, repliesLoading, replySortType, pendingDeleteReply) that the rest of the
 * screen also uses. Pinning reloads the whole reply list after the server call succeeds.
 */
package com.mz.game.feature.hot

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.HotReplyDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 回复楼层列表项渲染：按下标从 [items] 取楼层并绘制 [HotReplyThreadCard]，
 * 捕获外围状态，行为与内联的 `items` 内容 lambda 一致。
 */
internal class ReplyThreadItem(
    private val items: List<HotReplyThread>,
    private val highlightReplyId: String?,
    private val expandedReplyThreadIds: SnapshotStateList<String>,
    private val canPinReplies: Boolean,
    private val activePost: HotPostDto,
    private val canModeratePost: Boolean,
    private val isAdminUser: Boolean,
    private val currentUserId: String,
    private val context: Context,
    private val replyTarget: MutableState<HotReplyDto?>,
    private val scope: CoroutineScope,
    private val repository: HotPostRepository,
    private val replies: MutableState<List<HotReplyDto>>,
    private val repliesLoading: MutableState<Boolean>,
    private val targetPostId: String,
    private val replySortType: MutableState<String>,
    private val onUserClick: (String, String) -> Unit,
    private val pendingDeleteReply: MutableState<HotReplyDto?>,
) {
    /**
     * index must be a valid position in items, otherwise the lookup below throws.
     */
    @Composable
    fun Content(itemScope: LazyItemScope, index: Int) {
        val thread = items[index]
        // 折叠由用户点击楼中楼“展开/收起”切换；跳转到被折叠子回复时自动展开。
        val targetIsHiddenChild = highlightReplyId != null &&
            !highlightReplyId.isBlank() &&
            thread.children.any { it.id == highlightReplyId }
        // A thread is shown expanded if its root id is in expandedReplyThreadIds, or if the
        // highlighted reply is one of its children; for example, with highlightReplyId "c2"
        // matching a child, the thread stays expanded even when its root id is absent from the
        // list.
        val expanded = thread.root.id in expandedReplyThreadIds || targetIsHiddenChild
        // Keyed on the list and the thread, so a new toggle object is built whenever this slot
        // shows a different thread.
        val toggleThread = remember(expandedReplyThreadIds, thread) { ToggleThreadExpanded(expandedReplyThreadIds, thread) }
        // Rebuilt only when the post, the moderation and admin flags or the current user change;
        // the card uses it to decide per reply whether delete is offered.
        val replyPermissionCheck = remember(activePost, canModeratePost, isAdminUser, currentUserId) {
            ReplyDeletableCheck(activePost, canModeratePost, isAdminUser, currentUserId)
        }
        // 回复该楼：设置回复目标。
        val replyTargetSetter = remember(currentUserId, context, replyTarget) {
            ReplyTargetClick(currentUserId, context, replyTarget)
        }
        // Passed to the card as onLike; it shares the replies state with the pin action below.
        val replySubmitter = remember(currentUserId, context, scope, repository, replies) {
            ReplyLikeAction(
                currentUserId = currentUserId,
                context = context,
                scope = scope,
                repository = repository,
                replies = replies,
            )
        }
        // Runs in the caller's scope, so the request outlives this composable only as long as that
        // scope lives.
        val togglePinned: (HotReplyDto) -> Unit = remember(
            scope,
            repository,
            context,
            repliesLoading,
            targetPostId,
            replySortType,
            replies
        ) {
            { reply: HotReplyDto ->
                scope.launch {
                    // Requests the opposite of the current pinned flag: a pinned reply gets
                    // unpinned. On success the returned message is shown and replies are reloaded
                    // with the current sort; on failure an error toast uses a fallback text.
                    repository.pinReply(reply.id, !reply.pinned).fold(
                        onSuccess = {
                            Toast.makeText(
                                context,
                                it,
                                Toast.LENGTH_SHORT
                            ).show()
                            loadReplies(
                                repository,
                                targetPostId,
                                repliesLoading,
                                replySortType,
                                replies,
                                context
                            )
                        },
                        onFailure = {
                            showErrorToast(
                                context,
                                it,
                                "置顶失败"
                            )
                        },
                    )
                }
            }
        }
        // Only records the reply in pendingDeleteReply; no delete happens here. With no keys, the
        // lambda is created once for this item.
        val setPendingDeleteReply: (HotReplyDto) -> Unit =
            remember { { pendingDeleteReply.value = it } }
        // Forwards the reply author's id and username to onUserClick.
        val openAuthorProfile: (HotReplyDto) -> Unit =
            remember(onUserClick) { { openAuthorProfile(onUserClick, it.author.id, it.author.username) } }
        // Receives the raw highlightReplyId as well, so the card can mark the targeted reply.
        HotReplyThreadCard(
            thread = thread,
            expanded = expanded,
            onToggleExpand = toggleThread,
            highlightReplyId = highlightReplyId,
            canPin = canPinReplies,
            canDeleteFor = replyPermissionCheck,
            onReply = replyTargetSetter,
            onLike = replySubmitter,
            onPin = togglePinned,
            onDelete = setPendingDeleteReply,
            onAuthorClick = openAuthorProfile,
        )
    }
}
