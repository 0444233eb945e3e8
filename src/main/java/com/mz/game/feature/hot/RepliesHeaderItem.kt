/*
 * Shows the reply count and sort selector above the replies; choosing a sort only writes the new
 * value into the shared replySortType state.
 */
package com.mz.game.feature.hot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.mz.game.data.remote.dto.HotPostDto

internal class RepliesHeaderItem(
  private val replySortType: MutableState<String>,
  private val post: MutableState<HotPostDto?>,
) {
  @Composable
  fun LazyItemScope.Content() {
    // Like the other post-backed items, this needs a loaded post.
    val dto = post.value!!
    HotRepliesSectionHeader(
      replyCount = dto.replyCount,
      replySortType = replySortType.value,
      onSortChange = { sortType -> replySortType.value = sortType },
    )
  }
}
