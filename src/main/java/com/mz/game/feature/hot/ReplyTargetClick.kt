/*
 * Sets the reply target when a logged-in user taps reply; with a blank user id it shows a toast
 * and leaves replyTarget unchanged.
 */
package com.mz.game.feature.hot

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.mz.game.data.remote.dto.HotReplyDto

internal class ReplyTargetClick(
  private val currentUserId: String,
  private val context: Context,
  private val replyTarget: MutableState<HotReplyDto?>,
) : (HotReplyDto) -> Unit {
  override fun invoke(target: HotReplyDto) {
    if (currentUserId.isBlank()) {
      Toast.makeText(context, "请先登录后再回复", Toast.LENGTH_SHORT).show()
      return
    }
    replyTarget.value = target
  }
}
