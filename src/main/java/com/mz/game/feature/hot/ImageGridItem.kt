/*
 * Renders the current post's image grid as one lazy-list item, reading the post from shared
 * Compose state.
 */
package com.mz.game.feature.hot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.dto.HotPostDto

internal class ImageGridItem(
  private val post: MutableState<HotPostDto?>,
) {
  @Composable
  fun LazyItemScope.Content() {
    // Throws if post is null, so callers should emit this item only once a post is loaded.
    val dto = post.value!!
    HotPostImageGrid(
      images = dto.images,
      modifier = Modifier.padding(horizontal = 2.dp),
    )
  }
}
