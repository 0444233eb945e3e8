package com.mz.game.feature.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.CommentConfigDto
import com.mz.game.data.remote.dto.SoftwareCommentDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.utils.showErrorToast
import com.mz.game.utils.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Comments tab: sort switch ([CommentSortManager]), rating entry, the paged comment list with
 * expandable replies, and the comment / reply / delete dialogs. Owns all comment state; the next
 * page loads when the outer [listState] reaches its bottom ([CommentsLoadMoreCollector]).
 */
@Composable
internal fun GameDetailCommentsSection(
    gameId: String,
    isLoggedIn: Boolean,
    currentUserId: String?,
    canManageComments: Boolean,
    canSubmitComments: Boolean,
    softwareRepository: SoftwareRepository,
    onOpenRating: () -> Unit,
    includeContainer: Boolean,
    displayGame: SoftwareDisplayItem,
    listState: LazyListState,
    highlightCommentId: String?,
    highlightReplyId: String?,
    navigationHint: String?,
    onUserClick: (String, String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colorScheme = MaterialTheme.colorScheme

    val sortType = CommentSortManager.sortTypeFlow.collectAsState()
    val comments = remember(gameId) { mutableStateOf<List<SoftwareCommentDto>>(emptyList()) }
    val loading = remember(gameId) { mutableStateOf(true) }
    val loadingMore = remember(gameId) { mutableStateOf(false) }
    val commentConfig = remember(gameId) { mutableStateOf<CommentConfigDto?>(null) }
    val replyStates = remember(gameId) { mutableStateMapOf<String, ReplyPageState>() }
    val total = remember(gameId) { mutableIntStateOf(0) }
    val currentPage = remember(gameId) { mutableIntStateOf(0) }
    val hasMore = remember(gameId) { mutableStateOf(false) }
    val likeStatus = remember(gameId) { mutableStateOf<Map<String, LikeData>>(emptyMap()) }
    val replyLikeStatus = remember(gameId) { mutableStateOf<Map<String, LikeData>>(emptyMap()) }
    val likingCommentId = remember { mutableStateOf<String?>(null) }
    val likingReplyId = remember { mutableStateOf<String?>(null) }
    val pinningCommentId = remember { mutableStateOf<String?>(null) }
    val commentSubmitting = remember { mutableStateOf(false) }
    val commentDraft = remember { mutableStateOf("") }
    val replyTargetId = remember { mutableStateOf<String?>(null) }
    val replyParentCommentId = remember { mutableStateOf<String?>(null) }
    val showCommentDialog = remember { mutableStateOf(false) }
    // (id to delete, parent comment id or "" for a top-level comment)
    val pendingDelete = remember { mutableStateOf<Pair<String, String>?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val hintVisible = remember(navigationHint) { mutableStateOf(!navigationHint.isNullOrBlank()) }
    val commentBringIntoViewRequester = remember { BringIntoViewRequester() }
    val replyBringIntoViewRequester = remember { BringIntoViewRequester() }

    // First page on open and again whenever the sort changes.
    LaunchedEffect(gameId, sortType.value) {
        loadComments(
            softwareRepository = softwareRepository,
            targetId = gameId,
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
    LaunchedEffect(gameId, listState) {
        snapshotFlow {
            Triple(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, comments.value.size)
        }.collect(
            CommentsLoadMoreCollector(
                lazyListState = listState,
                hasMoreState = hasMore,
                loadingState = loading,
                loadingMoreState = loadingMore,
                currentPageState = currentPage,
                softwareRepository = softwareRepository,
                commentTargetId = gameId,
                sortTypeState = sortType,
                replyStates = replyStates,
                commentConfigState = commentConfig,
                commentsState = comments,
                likeStatusState = likeStatus,
                replyLikeStatusState = replyLikeStatus,
                totalState = total,
                context = context
            )
        )
    }
    // A notification target: open its replies when a reply is the target, then scroll to it.
    val highlightedLoaded = comments.value.any { it.id == highlightCommentId }
    LaunchedEffect(highlightCommentId, highlightedLoaded) {
        val targetId = highlightCommentId ?: return@LaunchedEffect
        if (!highlightedLoaded) return@LaunchedEffect
        if (!highlightReplyId.isNullOrBlank() && replyStates[targetId] == null) {
            loadReplyFirstPage(scope, replyStates, softwareRepository, targetId)
        }
        commentBringIntoViewRequester.bringIntoView()
    }
    val highlightedReplyLoaded = replyStates[highlightCommentId]?.replies.orEmpty().any { it.id == highlightReplyId }
    LaunchedEffect(highlightReplyId, highlightedReplyLoaded) {
        if (highlightedReplyLoaded) replyBringIntoViewRequester.bringIntoView()
    }

    fun openCommentDialog(targetId: String?, parentId: String?) {
        if (!canSubmitComments) {
            Toast.makeText(context, if (isLoggedIn) "暂无评论权限" else "请先登录后再评论", Toast.LENGTH_SHORT).show()
            return
        }
        replyTargetId.value = targetId
        replyParentCommentId.value = parentId
        commentDraft.value = ""
        showCommentDialog.value = true
    }

    val body: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            if (hintVisible.value && !navigationHint.isNullOrBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = colorScheme.secondaryContainer
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = navigationHint,
                            modifier = Modifier.weight(1f).padding(start = 12.dp),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2
                        )
                        IconButton(onClick = { hintVisible.value = false }) {
                            CommentNavigationHintCloseIcon(colorScheme)()
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("评论 (${total.intValue})", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                FilterChip(
                    selected = sortType.value == "1",
                    onClick = { CommentSortManager.switchSortType("1") },
                    label = { Text("最新") }
                )
                FilterChip(
                    selected = sortType.value == "2",
                    onClick = { CommentSortManager.switchSortType("2") },
                    label = { Text("最热") }
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = displayGame.userRating?.let { "我的评分：$it 星" } ?: "还没有评分",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = colorScheme.onSurfaceVariant
                )
                TextButton(onClick = onOpenRating) { Text("评分") }
                if (canSubmitComments && commentConfig.value?.enabled != false) {
                    TextButton(onClick = { openCommentDialog(null, null) }) { Text("写评论") }
                }
            }
            if (commentConfig.value?.enabled == false) {
                Text(
                    "评论功能已关闭",
                    modifier = Modifier.padding(horizontal = 12.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = colorScheme.onSurfaceVariant
                )
            }

            when {
                loading.value && comments.value.isEmpty() -> Box(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }

                comments.value.isEmpty() -> Text(
                    "暂无评论",
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    color = colorScheme.onSurfaceVariant
                )

                else -> comments.value.forEach { comment ->
                    key(comment.id) {
                        val isHighlighted = comment.id == highlightCommentId
                        val replyExpanded = remember {
                            mutableStateOf(isHighlighted && !highlightReplyId.isNullOrBlank())
                        }
                        val like = likeStatus.value[comment.id]
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 4.dp)
                                .then(
                                    if (isHighlighted) Modifier.bringIntoViewRequester(commentBringIntoViewRequester) else Modifier
                                ),
                            colors = CardDefaults.cardColors(containerColor = colorScheme.surface)
                        ) {
                            GameDetailCommentsSectionSoftwareCommentItem6(
                                isHighlighted = isHighlighted,
                                colorScheme = colorScheme,
                                highlightReplyId = highlightReplyId,
                                comment = comment,
                                onUserClick = onUserClick,
                                replyExpanded = replyExpanded,
                                onToggleReplies = { expanded ->
                                    if (expanded && replyStates[comment.id] == null) {
                                        loadReplyFirstPage(scope, replyStates, softwareRepository, comment.id)
                                    }
                                },
                                canPinComments = canManageComments,
                                pinning = pinningCommentId.value == comment.id,
                                onPinClick = {
                                    scope.launch {
                                        pinComment(
                                            comment, softwareRepository, pinningCommentId, context, gameId,
                                            loadingMore, loading, sortType, replyStates, commentConfig, comments,
                                            likeStatus, replyLikeStatus, total, currentPage, hasMore
                                        )
                                    }
                                },
                                canDelete = canManageComments || (isLoggedIn && comment.userId == currentUserId),
                                onDeleteClick = { pendingDelete.value = comment.id to "" },
                                onReplyClick = { openCommentDialog(comment.id, comment.id) },
                                liking = likingCommentId.value == comment.id,
                                onLikeClick = {
                                    if (!isLoggedIn) {
                                        Toast.makeText(context, "请先登录后再点赞", Toast.LENGTH_SHORT).show()
                                    } else {
                                        scope.launch {
                                            toggleCommentLike(comment, softwareRepository, likingCommentId, likeStatus, context)
                                        }
                                    }
                                },
                                likeNum = like?.zanCount ?: comment.zanCount,
                                isLiked = like?.isZaned ?: comment.isZaned,
                                replyState = replyStates[comment.id] ?: ReplyPageState(),
                                onLoadReplyFirstPage = {
                                    loadReplyFirstPage(scope, replyStates, softwareRepository, comment.id)
                                },
                                onLoadReplyNextPage = {
                                    loadReplyNextPage(scope, replyStates, softwareRepository, comment.id)
                                },
                                replyLikeStatus = replyLikeStatus.value,
                                replyBringIntoViewRequester = replyBringIntoViewRequester,
                                likingReplyId = likingReplyId.value,
                                canDeleteReply = { reply ->
                                    canManageComments || (isLoggedIn && reply.userId == currentUserId)
                                },
                                onReplyToReply = { replyId -> openCommentDialog(replyId, comment.id) },
                                onReplyLikeClick = { reply ->
                                    if (!isLoggedIn) {
                                        Toast.makeText(context, "请先登录后再点赞", Toast.LENGTH_SHORT).show()
                                    } else {
                                        scope.launch {
                                            toggleReplyLike(reply, softwareRepository, replyLikeStatus, likingReplyId, context)
                                        }
                                    }
                                },
                                onDeleteReplyClick = { replyId -> pendingDelete.value = replyId to comment.id }
                            )(this)
                        }
                    }
                }
            }
            if (loadingMore.value) {
                Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            } else if (!hasMore.value && comments.value.isNotEmpty()) {
                Text(
                    "没有更多评论了",
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = colorScheme.onSurfaceVariant
                )
            }
        }
    }

    if (includeContainer) {
        Surface(modifier = Modifier.fillMaxWidth(), color = colorScheme.surfaceContainerLow) { body() }
    } else {
        body()
    }

    if (showCommentDialog.value) {
        val maxLength = commentConfig.value?.maxLength ?: 500
        AlertDialog(
            onDismissRequest = { if (!commentSubmitting.value) showCommentDialog.value = false },
            title = { Text(if (replyTargetId.value != null) "回复评论" else "发表评论") },
            text = {
                Column {
                    OutlinedTextField(
                        value = commentDraft.value,
                        onValueChange = { commentDraft.value = it.take(maxLength) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("评论内容") },
                        minLines = 3,
                        supportingText = { Text("${commentDraft.value.length}/$maxLength") }
                    )
                    if (commentConfig.value?.requireReview == true) {
                        Text("评论需审核通过后显示", style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                CommentSubmitButton(
                    scope, softwareRepository, gameId, context, loadingMore, loading, sortType, commentConfig,
                    comments, replyStates, total, currentPage, hasMore, commentSubmitting, commentDraft,
                    replyTargetId, showCommentDialog, replyParentCommentId, likeStatus, replyLikeStatus
                )()
            },
            dismissButton = {
                TextButton(
                    onClick = { showCommentDialog.value = false },
                    enabled = !commentSubmitting.value
                ) { Text("取消") }
            }
        )
    }

    pendingDelete.value?.let { (deleteId, parentId) ->
        AlertDialog(
            onDismissRequest = { if (!deleting.value) pendingDelete.value = null },
            title = { Text(if (parentId.isBlank()) "删除评论" else "删除回复") },
            text = { Text("删除后无法恢复，确定删除吗？") },
            confirmButton = {
                DeleteCommentButton(
                    scope = scope,
                    softwareRepository = softwareRepository,
                    deleteId = deleteId,
                    context = context,
                    parentId = parentId.ifBlank { null },
                    loadingMore = loadingMore,
                    loading = loading,
                    commentTargetId = gameId,
                    sortType = sortType,
                    commentConfig = commentConfig,
                    comments = comments,
                    replyStates = replyStates,
                    total = total,
                    currentPage = currentPage,
                    hasMore = hasMore,
                    deleting = deleting,
                    pendingDelete = pendingDelete,
                    likeStatus = likeStatus,
                    replyLikeStatus = replyLikeStatus
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }, enabled = !deleting.value) { Text("取消") }
            }
        )
    }
}

/**
 * Loads one page of top-level comments (sort from [sortType], [SoftwareRepository.COMMENT_PAGE_SIZE]
 * a page). append = false replaces the list and drops local like overrides and the reply states of
 * comments no longer listed; append = true adds the page, skipping ids already shown.
 */
internal suspend fun loadComments(
    softwareRepository: SoftwareRepository,
    targetId: String,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    sortType: State<String>,
    replyStates: SnapshotStateMap<String, ReplyPageState>,
    commentConfig: MutableState<CommentConfigDto?>,
    comments: MutableState<List<SoftwareCommentDto>>,
    likeStatus: MutableState<Map<String, LikeData>>,
    replyLikeStatus: MutableState<Map<String, LikeData>>,
    total: MutableIntState,
    currentPage: MutableIntState,
    hasMore: MutableState<Boolean>,
    context: Context,
    targetPage: Int,
    append: Boolean
) {
    if (append) loadingMore.value = true else loading.value = true
    try {
        softwareRepository.fetchSoftwareComments(targetId, sortType.value, targetPage, SoftwareRepository.COMMENT_PAGE_SIZE)
            .onSuccess { page ->
                if (append) {
                    val seen = comments.value.map { it.id }.toSet()
                    comments.value = comments.value + page.comments.filter { it.id !in seen }
                } else {
                    comments.value = page.comments
                    likeStatus.value = emptyMap()
                    replyLikeStatus.value = emptyMap()
                    val ids = page.comments.map { it.id }.toSet()
                    replyStates.keys.retainAll(ids)
                }
                total.intValue = page.total
                currentPage.intValue = targetPage
                hasMore.value = page.hasMore
                commentConfig.value = page.commentConfig
            }
            .onFailure { showErrorToast(context, it, if (append) "加载更多评论失败" else "加载评论失败") }
    } finally {
        if (append) loadingMore.value = false else loading.value = false
    }
}

/** Reloads the first page of a comment's replies into [replyStates]. */
internal fun loadReplyFirstPage(
    scope: CoroutineScope,
    replyStates: SnapshotStateMap<String, ReplyPageState>,
    softwareRepository: SoftwareRepository,
    commentId: String
) {
    loadReplyPage(scope, replyStates, softwareRepository, commentId, page = 1)
}

/** Appends the next page of a comment's replies; does nothing while loading or when none are left. */
internal fun loadReplyNextPage(
    scope: CoroutineScope,
    replyStates: SnapshotStateMap<String, ReplyPageState>,
    softwareRepository: SoftwareRepository,
    commentId: String
) {
    val state = replyStates[commentId] ?: ReplyPageState()
    if (state.isLoading || !state.hasMore) return
    loadReplyPage(scope, replyStates, softwareRepository, commentId, page = state.currentPage + 1)
}

private fun loadReplyPage(
    scope: CoroutineScope,
    replyStates: SnapshotStateMap<String, ReplyPageState>,
    softwareRepository: SoftwareRepository,
    commentId: String,
    page: Int
) {
    replyStates[commentId] = (replyStates[commentId] ?: ReplyPageState()).copy(isLoading = true, error = null)
    scope.launch {
        softwareRepository.fetchSoftwareCommentReplies(commentId, page, SoftwareRepository.REPLY_PAGE_SIZE)
            .onSuccess { result ->
                val old = replyStates[commentId] ?: ReplyPageState()
                val replies = if (page == 1) {
                    result.comments
                } else {
                    val seen = old.replies.map { it.id }.toSet()
                    old.replies + result.comments.filter { it.id !in seen }
                }
                replyStates[commentId] = ReplyPageState(currentPage = page, replies = replies, hasMore = result.hasMore)
            }
            .onFailure { error ->
                val old = replyStates[commentId] ?: ReplyPageState()
                replyStates[commentId] = old.copy(isLoading = false, error = error.userFacingMessage("回复加载失败，点击重试"))
            }
    }
}

/**
 * True when the outer list shows its last item and cannot scroll further. The comments are one
 * item of that list, so this is when the reader has reached the end of the loaded comments.
 */
internal fun isNestedLazyContentAtBottom(listState: LazyListState): Boolean {
    val info = listState.layoutInfo
    val lastVisible = info.visibleItemsInfo.lastOrNull() ?: return false
    return lastVisible.index == info.totalItemsCount - 1 && !listState.canScrollForward
}
