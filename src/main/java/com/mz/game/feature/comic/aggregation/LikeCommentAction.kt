package com.mz.game.feature.comic.aggregation

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.mz.game.data.remote.dongman.DongmanCommentItem
import com.mz.game.data.repository.DongmanRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Sends the opposite of item.isLiked as it was when this was called.
 */
internal suspend fun LikeCommentAction(
    repository: DongmanRepository,
    context: Context,
    videoId: Long,
    item: DongmanCommentItem,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    items: MutableState<List<DongmanCommentItem>>,
    total: MutableIntState,
    page: MutableIntState,
){
    // Toggle the like state, then reload the list so counts are fresh
    repository.likeComment(context, videoId, item.id, !item.isLiked)
        .onSuccess {
            // Only a successful toggle reloads. On failure the list stays unchanged, and the toast
            // shows at most 80 characters of the error.
            reload(scope, repository, context, videoId, loading, error, items, total, page)
        }
        .onFailure { e ->
            Toast.makeText(context, e.message?.take(80) ?: "点赞失败", Toast.LENGTH_SHORT).show()
        }
}
