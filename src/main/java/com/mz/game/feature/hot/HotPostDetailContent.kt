/*
 * Draws the body of the hot post detail screen from state holders passed in at construction.
 * Because invoke reads the loading, post, repliesLoading and replies states, Compose redraws it
 * when any of them change. It shows a spinner, a not-found message, or a lazy list with the post
 * header, then optional image and file sections, then a replies header and the reply threads. Each
 * thread row is drawn by ReplyThreadItem, which gets the same mutable holders, so any writes it
 * makes show up here on the next composition.
 */
package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.HotPostFileDto
import com.mz.game.data.remote.dto.HotReplyDto
import com.mz.game.data.repository.HotPostRepository
import kotlinx.coroutines.CoroutineScope

// Scaffold body of the hot post detail screen: loading, missing post, or post with reply threads.
internal class HotPostDetailContent(
    private val listState: LazyListState,
    private val post: MutableState<HotPostDto?>,
    private val onSoftwareClick: (String) -> Unit,
    private val scope: CoroutineScope,
    private val repository: HotPostRepository,
    private val context: Context,
    private val onUserClick: (String, String) -> Unit,
    private val replySortType: MutableState<String>,
    private val repliesLoading: MutableState<Boolean>,
    private val highlightReplyId: String,
    private val expandedThreadIds: SnapshotStateList<String>,
    private val canPinReplies: Boolean,
    private val currentPost: HotPostDto?,
    private val canReview: Boolean,
    private val isAdmin: Boolean,
    private val currentUserId: String,
    private val replyTarget: MutableState<HotReplyDto?>,
    private val replies: MutableState<List<HotReplyDto>>,
    private val postId: String,
    private val loading: MutableState<Boolean>,
    private val downloadingFileIds: SnapshotStateList<String>,
    private val pendingDownloadFile: MutableState<HotPostFileDto?>,
    private val showDownloadPathDialog: MutableState<Boolean>,
    private val pendingDeleteReply: MutableState<HotReplyDto?>,
) {
    /**
     * The operator lets the caller use an instance like a function, passing the scaffold's inner
     * padding, which every branch below applies.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Loading is checked before the null test, so a post that is already loaded stays hidden
        // while loading is true.
        if (loading.value) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (post.value == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("帖子不存在", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // The grouping is not remembered, so it is rebuilt from the current replies.value on
            // every recomposition of this branch.
            val replyThreads = groupHotRepliesIntoThreads(replies.value)
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    // The header gets the post holder itself rather than its value, so it reads
                    // the post's current contents.
                    HotPostHeader(scope, repository, post, context, onUserClick, onSoftwareClick)
                }
                // The non-null assertion relies on the null check that chose this branch.
                if (post.value!!.images.isNotEmpty()) {
                    // This section is added only when there are images, so a post without images
                    // gets no empty grid item.
                    item { with(ImageGridItem(post)) { Content() } }
                }
                if (post.value!!.files.isNotEmpty()) {
                    // The download state holders are passed through, so download progress and the
                    // path dialog are driven from this screen's state.
                    item { with(FileListItem(downloadingFileIds, post, pendingDownloadFile, showDownloadPathDialog)) { Content() } }
                }
                item {
                    with(RepliesHeaderItem(replySortType, post)) { Content() }
                }

                // repliesLoading wins over the empty check, so a reload shows the spinner rather
                // than "no replies", even if old replies are still held.
                if (repliesLoading.value) {
                    item { HotReplyLoading() }
                } else if (replyThreads.isEmpty()) {
                    item { HotReplyEmpty() }
                } else {
                    // Keying by each thread's root id keeps item state tied to its thread when
                    // threads move or are inserted. The lambda ignores the thread argument and
                    // gives ReplyThreadItem the whole list plus the index instead. activePost
                    // prefers currentPost and falls back to the loaded post.
                    itemsIndexed(replyThreads, key = { _, thread -> thread.root.id }) { index, _ ->
                        ReplyThreadItem(
                            items = replyThreads,
                            highlightReplyId = highlightReplyId,
                            expandedReplyThreadIds = expandedThreadIds,
                            canPinReplies = canPinReplies,
                            activePost = currentPost ?: post.value!!,
                            canModeratePost = canReview,
                            isAdminUser = isAdmin,
                            currentUserId = currentUserId,
                            context = context,
                            scope = scope,
                            repository = repository,
                            replyTarget = replyTarget,
                            replySortType = replySortType,
                            replies = replies,
                            repliesLoading = repliesLoading,
                            targetPostId = postId,
                            onUserClick = onUserClick,
                            pendingDeleteReply = pendingDeleteReply
                        ).Content(this, index)
                    }
                }

            }
        }
    }
}
