package com.mz.game.feature.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.ReviewCommentItemDto
import com.mz.game.data.remote.dto.ReviewHotPostItemDto
import com.mz.game.data.remote.dto.ReviewSoftwareItemDto
import com.mz.game.data.repository.ReviewRepository
import com.mz.game.utils.userFacingMessage
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** True while the last visible row is within 3 of the end of a non-empty list. */
private fun LazyListState.nearEnd(): Boolean {
    val info = layoutInfo
    val last = info.visibleItemsInfo.lastOrNull()?.index ?: return false
    return info.totalItemsCount > 0 && last >= info.totalItemsCount - 3
}

/** Spinner, error with retry, or empty text around a queue's list. */
@Composable
private fun ReviewQueueFrame(
    loading: Boolean,
    errorMessage: String?,
    empty: Boolean,
    emptyText: String,
    onRetry: () -> Unit,
    list: @Composable () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        when {
            loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            !errorMessage.isNullOrBlank() -> Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(errorMessage, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onRetry) { Text("重试") }
            }
            empty -> Text(emptyText, modifier = Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> list()
        }
    }
}

/** 待审应用：列表（滚到底加载下一页）与详情（下载安装包、通过、退回）。 */
@Composable
internal fun ReviewSoftwareTab(
    repository: ReviewRepository,
    onOpenUserProfile: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val items = remember { mutableStateOf<List<ReviewSoftwareItemDto>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val nextPage = remember { mutableIntStateOf(1) }
    val selectedSoftware = remember { mutableStateOf<ReviewSoftwareItemDto?>(null) }
    val downloadLoading = remember { mutableStateOf(false) }
    var deciding by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    LaunchedEffect(Unit) {
        loadPage(repository, 1, false, loading, loadingMore, errorMessage, items, hasMore, nextPage, context)
    }
    LaunchedEffect(listState) {
        snapshotFlow { hasMore.value && !loading.value && listState.nearEnd() }
            .distinctUntilChanged()
            .collect(ReviewSoftwareTabLoadMoreCollector(repository, loading, loadingMore, errorMessage, items, hasMore, nextPage, context))
    }

    val selected = selectedSoftware.value
    if (selected != null) {
        ReviewSoftwareDetail(
            item = selected,
            deciding = deciding,
            downloadLoading = downloadLoading.value,
            onBack = { selectedSoftware.value = null },
            onOpenUserProfile = onOpenUserProfile,
            onDownload = { scope.launch { startPackageDownload(selected, repository, context, downloadLoading) } },
            onDecide = { status, reason ->
                scope.launch {
                    deciding = true
                    if (repository.reviewSoftware(selected, status, reason).toastOutcome(context, "审核失败")) {
                        items.value = items.value.filterNot { it.id == selected.id }
                        selectedSoftware.value = null
                    }
                    deciding = false
                }
            },
        )
        return
    }
    ReviewQueueFrame(
        loading = loading.value,
        errorMessage = errorMessage.value,
        empty = items.value.isEmpty(),
        emptyText = "暂无待审核应用",
        onRetry = { scope.launch { loadPage(repository, 1, false, loading, loadingMore, errorMessage, items, hasMore, nextPage, context) } },
    ) {
        val list = items.value
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            items(list.size, key = { list[it].id }) { index ->
                SoftwareItemContent(list, scope, repository, context, selectedSoftware)(this, index)
            }
            if (loadingMore.value) item { LoadingMoreRow() }
        }
    }
}

/** 待审热点：列表与详情（图片、附件下载、通过、退回）。 */
@Composable
internal fun ReviewHotTab(
    repository: ReviewRepository,
    onOpenUserProfile: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<ReviewHotPostItemDto>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val nextPage = remember { mutableIntStateOf(1) }
    val selectedPost = remember { mutableStateOf<ReviewHotPostItemDto?>(null) }
    val downloadingFileId = remember { mutableStateOf<String?>(null) }
    var deciding by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    LaunchedEffect(Unit) {
        loadHotPostPage(repository, loadingMore, loading, errorMessage, items, hasMore, nextPage, context, 1, false)
    }
    LaunchedEffect(listState) {
        snapshotFlow { hasMore.value && !loading.value && listState.nearEnd() }
            .distinctUntilChanged()
            .collect(HotTabLoadMoreCollector(loadingMore, nextPage, repository, loading, errorMessage, items, hasMore, context))
    }

    val selected = selectedPost.value
    if (selected != null) {
        ReviewHotPostDetail(
            post = selected,
            deciding = deciding,
            downloadingFileId = downloadingFileId.value,
            onBack = { selectedPost.value = null },
            onOpenUserProfile = onOpenUserProfile,
            onDownloadFile = { file -> scope.launch { HotFileDownloadAction(file, downloadingFileId, context)() } },
            onDecide = { status, reason ->
                scope.launch {
                    deciding = true
                    if (repository.reviewHotPost(selected.id, status, reason).toastOutcome(context, "审核失败")) {
                        items.value = items.value.filterNot { it.id == selected.id }
                        selectedPost.value = null
                    }
                    deciding = false
                }
            },
        )
        return
    }
    ReviewQueueFrame(
        loading = loading.value,
        errorMessage = errorMessage.value,
        empty = items.value.isEmpty(),
        emptyText = "暂无待审核热点",
        onRetry = { scope.launch { loadHotPostPage(repository, loadingMore, loading, errorMessage, items, hasMore, nextPage, context, 1, false) } },
    ) {
        val list = items.value
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            items(list, key = { it.id }) { post ->
                ReviewListCard(
                    title = post.title.orEmpty().ifBlank { "无标题" },
                    subtitle = listOfNotNull(post.typeLabel ?: post.type, post.topic?.name, post.user?.nickname ?: post.user?.username)
                        .joinToString(" · "),
                    createdAtText = formatTimestamp(post.createdAt),
                    imageUrl = post.images?.firstOrNull()?.url,
                    onOpenDetail = HotPostOpenAction(scope, repository, post, selectedPost, context),
                )
            }
            if (loadingMore.value) item { LoadingMoreRow() }
        }
    }
}

/** 待审评论：每条可通过、退回（附原因）或删除。 */
@Composable
internal fun ReviewCommentTab(
    repository: ReviewRepository,
    onOpenUserProfile: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<ReviewCommentItemDto>>(emptyList()) }
    var hasMore by remember { mutableStateOf(false) }
    var nextPage by remember { mutableIntStateOf(1) }
    var busyId by remember { mutableStateOf<String?>(null) }

    suspend fun loadComments(page: Int) {
        if (page == 1) loading = true else loadingMore = true
        repository.fetchPendingComments(page)
            .onSuccess { result ->
                val shown = items.map { it.id }.toSet()
                items = if (page == 1) result.items else items + result.items.filter { it.id !in shown }
                hasMore = result.hasMore
                nextPage = page + 1
                errorMessage = null
            }
            .onFailure {
                if (page == 1) errorMessage = it.userFacingMessage("加载失败") else com.mz.game.utils.showErrorToast(context, it, "加载更多失败")
            }
        loading = false
        loadingMore = false
    }

    fun act(comment: ReviewCommentItemDto, action: suspend () -> Result<String>) {
        scope.launch {
            busyId = comment.id
            if (action().toastOutcome(context, "操作失败")) items = items.filterNot { it.id == comment.id }
            busyId = null
        }
    }

    LaunchedEffect(Unit) { loadComments(1) }
    ReviewQueueFrame(
        loading = loading,
        errorMessage = errorMessage,
        empty = items.isEmpty(),
        emptyText = "暂无待审核评论",
        onRetry = { scope.launch { loadComments(1) } },
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(items, key = { it.id }) { comment ->
                Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        val author = comment.user?.nickname ?: comment.user?.username ?: "匿名用户"
                        TextButton(
                            onClick = { comment.user?.id?.let { onOpenUserProfile(it, comment.user.username.orEmpty()) } },
                            enabled = comment.user?.id != null,
                        ) { Text(author, fontWeight = FontWeight.SemiBold) }
                        Text(comment.content.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                        Text(
                            listOfNotNull(comment.submissionTitle?.let { "《$it》" }, formatTimestamp(comment.createdAt).ifBlank { null })
                                .joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            ReviewDecisionButtons(
                                deciding = busyId == comment.id,
                                onApprove = { act(comment) { repository.reviewComment(comment.id, "approved") } },
                                onReject = { reason -> act(comment) { repository.reviewComment(comment.id, "rejected", reason) } },
                            )
                            TextButton(
                                enabled = busyId != comment.id,
                                onClick = { act(comment) { repository.deleteComment(comment.id) } },
                            ) { Text("删除", color = MaterialTheme.colorScheme.error) }
                        }
                    }
                }
            }
            if (hasMore || loadingMore) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        if (loadingMore) CircularProgressIndicator() else TextButton(onClick = { scope.launch { loadComments(nextPage) } }) { Text("加载更多") }
                    }
                }
            }
        }
    }
}

@Composable
private fun LoadingMoreRow() {
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
