/*
 * Draws one hot post grid cell as a full-width HotPostCard and binds the card's click to the post
 * at the given index.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.feature.hot.HotPostCard

private class HotPostItemContent(
    private val items: List<HotPostDto>,
    private val onHotPostClick: (HotPostDto) -> Unit,
) {
    @Composable
    operator fun invoke(p1: LazyGridItemScope, p2: Int) {
        val index = p2
        val item = items[index]
        // Remembered on both the handler and the item, so the card keeps the same lambda until
        // either one changes.
        val onHotPostClick = remember(this.onHotPostClick, item) { { this.onHotPostClick(item) } }
        // Attachment clicks get a no-op lambda that is remembered once.
        val onAttachmentClick = remember { {} }
        HotPostCard(
            post = item,
            onClick = onHotPostClick,
            onAttachmentClick = onAttachmentClick,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
