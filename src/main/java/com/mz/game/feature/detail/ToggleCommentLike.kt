/*
 * Toggles the like on a top-level comment with an optimistic update. The local like map changes at
 * once, then takes the server's liked flag and count, or is restored to the prior entry if the
 * call fails.
 */
package com.mz.game.feature.detail

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.SoftwareCommentDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.utils.showErrorToast

internal suspend fun toggleCommentLike(
    comment: SoftwareCommentDto,
    repository: SoftwareRepository,
    likingCommentIdState: MutableState<String?>,
    likeStatusState: MutableState<Map<String, LikeData>>,
    context: Context
) {
    likingCommentIdState.value = comment.id
    // A map entry takes precedence over the DTO fields, so repeated toggles build on the latest
    // local state.
    val oldStatus = likeStatusState.value[comment.id] ?: LikeData(comment.isZaned, comment.zanCount)
    // Liked with 5 becomes not liked with 4; not liked with 0 becomes liked with 1.
    val optimisticStatus = LikeData(
        isZaned = !oldStatus.isZaned,
        zanCount = oldStatus.zanCount + if (oldStatus.isZaned) -1 else 1
    )
    likeStatusState.value = likeStatusState.value + (comment.id to optimisticStatus)
    repository.toggleSoftwareCommentLike(comment.id)
        .onSuccess { (zaned, count) ->
            val updated = LikeData(zaned, count)
            likeStatusState.value = likeStatusState.value + (comment.id to updated)
        }
        .onFailure {
            likeStatusState.value = likeStatusState.value + (comment.id to oldStatus)
            showErrorToast(context, it, "操作失败")
        }
    likingCommentIdState.value = null
}
