/*
 * Renders the 热点 grid section header, which shows how many hotPosts the current media sections
 * hold.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 热点区说明行：标题“热点”与条数。
 */
internal class HotSectionHeader(
    private val media: MutableState<MediaSearchSections>
) {

    @Composable
    operator fun LazyGridItemScope.invoke() {
        // This state read subscribes the item to media changes, so the count stays current; an
        // empty list shows "0 条".
        val sections = media.value
        SearchSectionHeader(
            title = "热点",
            trailingText = "${sections.hotPosts.size} 条"
        )
    }
}
