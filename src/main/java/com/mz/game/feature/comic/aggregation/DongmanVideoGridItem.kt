/*
 * Renders the grid cell at an index as a DongmanVideoCard for the video at that position.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.mz.game.data.remote.dongman.DongmanVideoItem

/** 视频网格单项：渲染卡片并记住其点击回调。 */
internal class DongmanVideoGridItem(
    private val items: List<DongmanVideoItem>,
    private val onVideoClick: (DongmanVideoItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val video = items[index]
        // The click lambda is remembered per callback and video, so it is rebuilt only when either
        // changes by equality.
        DongmanVideoCard(
            video = video,
            onClick = remember(onVideoClick, video) { { onVideoClick(video) } },
        )
    }
}
