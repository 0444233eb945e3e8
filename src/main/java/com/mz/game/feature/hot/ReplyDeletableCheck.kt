/*
 * Wraps canDeleteReply as a (HotReplyDto) -> Boolean, fixing the post, permissions and user id at
 * construction so only the reply changes per call.
 */
package com.mz.game.feature.hot

import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.HotReplyDto

internal class ReplyDeletableCheck(
  private val currentPost: HotPostDto,
  private val canReview: Boolean,
  private val isAdmin: Boolean,
  private val currentUserId: String,
) : (HotReplyDto) -> Boolean {
  override fun invoke(reply: HotReplyDto): Boolean {
    return canDeleteReply(
      post = currentPost,
      canReview = canReview,
      isAdmin = isAdmin,
      currentUserId = currentUserId,
      reply = reply,
    )
  }
}
