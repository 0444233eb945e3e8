/*
 * Acts as a flow collector that turns each emission into a bottom-of-list check and, when that
 * check passes, asks loadComments for the next page. All the comment screen state comes in through
 * the constructor as Compose state objects and is passed on unchanged. The page counter, flags and
 * lists it reads are therefore the same objects loadComments receives. It keeps nothing of its own
 * between emissions.
 */
package com.mz.game.feature.detail

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.mz.game.data.remote.dto.CommentConfigDto
import com.mz.game.data.remote.dto.SoftwareCommentDto
import com.mz.game.data.repository.SoftwareRepository
import kotlinx.coroutines.flow.FlowCollector

// Loads the next comment page once the nested list has been scrolled to its bottom.
class CommentsLoadMoreCollector(
    private val lazyListState: LazyListState,
    private val hasMoreState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val currentPageState: MutableIntState,
    private val softwareRepository: SoftwareRepository,
    private val commentTargetId: String,
    private val sortTypeState: State<String>,
    private val replyStates: SnapshotStateMap<String, ReplyPageState>,
    private val commentConfigState: MutableState<CommentConfigDto?>,
    private val commentsState: MutableState<List<SoftwareCommentDto>>,
    private val likeStatusState: MutableState<Map<String, LikeData>>,
    private val replyLikeStatusState: MutableState<Map<String, LikeData>>,
    private val totalState: MutableIntState,
    private val context: Context
) : FlowCollector<Triple<Int, Int, Int>> {
    /**
     * The triple is never read, so any emission only serves as a signal to re-evaluate the guard
     * below.
     */
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        // All four conditions must hold: the nested list is at its bottom, more pages remain, and
        // neither the full-load flag nor the load-more flag is set. This keeps a second page
        // request from starting while either flag is up.
        if (
            isNestedLazyContentAtBottom(lazyListState) &&
            hasMoreState.value &&
            !loadingState.value &&
            !loadingMoreState.value
        ) {
            // The page requested is one past the stored page, with append set, so a stored page of
            // 3 requests page 4.
            loadComments(
                softwareRepository = softwareRepository,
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
                targetPage = currentPageState.value + 1,
                append = true
            )
        }
    }
}
