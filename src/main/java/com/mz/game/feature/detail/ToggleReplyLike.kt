/*
 * Toggles the like on a reply the same way as for comments. It optimistically updates the reply
 * like map, then applies the server result or restores the old entry on failure. Replies go
 * through the same repository like call as comments, keyed by the reply id.
 */
package com.mz.game.feature.detail

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.ReplyCommentDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.utils.showErrorToast

internal suspend fun toggleReplyLike(
    reply: ReplyCommentDto,
    repository: SoftwareRepository,
    replyLikeStatusState: MutableState<Map<String, LikeData>>,
    likingReplyIdState: MutableState<String?>,
    context: Context
) {
    val oldStatus = replyLikeStatusState.value[reply.id] ?: LikeData(reply.isZaned, reply.zanCount)
    val optimisticStatus = LikeData(
        isZaned = !oldStatus.isZaned,
        zanCount = oldStatus.zanCount + if (oldStatus.isZaned) -1 else 1
    )
    likingReplyIdState.value = reply.id
    replyLikeStatusState.value = replyLikeStatusState.value + (reply.id to optimisticStatus)
    repository.toggleSoftwareCommentLike(reply.id)
        .onSuccess { (zaned, count) ->
            val updated = LikeData(zaned, count)
            replyLikeStatusState.value = replyLikeStatusState.value + (reply.id to updated)
        }
        .onFailure {
            // Restores the exact prior value, which is the DTO-derived status when the map held no
            // entry before.
            replyLikeStatusState.value = replyLikeStatusState.value + (reply.id to oldStatus)
            showErrorToast(context, it, "操作失败")
        }
    likingReplyIdState.value = null
}
