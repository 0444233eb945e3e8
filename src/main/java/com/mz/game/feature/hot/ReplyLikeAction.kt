/*
 * Toggles a like on one reply. A blank user id gets a toast and no request; otherwise the
 * repository call runs in the given scope. On success the reply list state gets a new mapped list;
 * a failure shows an error toast.
 */
package com.mz.game.feature.hot

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.mz.game.data.remote.dto.HotReplyDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.utils.showErrorToast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReplyLikeAction(
  private val currentUserId: String,
  private val context: Context,
  private val scope: CoroutineScope,
  private val repository: HotPostRepository,
  private val replies: MutableState<List<HotReplyDto>>,
) : (HotReplyDto) -> Unit {
  override fun invoke(target: HotReplyDto) {
    if (currentUserId.isBlank()) {
      Toast.makeText(context, "请先登录后再点赞", Toast.LENGTH_SHORT).show()
      return
    }
    scope.launch {
      repository
        .toggleReplyLike(target.id)
        // The result pairs the new liked state with the new like count.
        .onSuccess { (liked, likeCount) ->
          replies.value = replies.value.map { reply ->
            if (reply.id == target.id) {
              reply.copy(liked = liked, likeCount = likeCount)
            } else {
              reply
            }
          }
        }
        .onFailure { error ->
          showErrorToast(context, error, "操作失败")
        }
    }
  }
}
