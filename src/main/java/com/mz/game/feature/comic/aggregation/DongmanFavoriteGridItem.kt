/*
 * Renders one favourites grid cell from its index. The entity at that index is converted with
 * toVideoItem and shown as a DongmanVideoCard, and a click reports the converted item.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.mz.game.data.local.entity.DongmanFavoriteEntity
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.repository.toVideoItem

/** 收藏网格单项：实体经 [toVideoItem] 转为视频项后渲染卡片。 */
internal class DongmanFavoriteGridItem(
    private val items: List<DongmanFavoriteEntity>,
    private val onVideoClick: (DongmanVideoItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val videoItem = item.toVideoItem()
        // The remembered click lambda is rebuilt only when the callback or the converted item
        // changes by equality.
        DongmanVideoCard(video = videoItem, onClick = remember(onVideoClick, videoItem) {
            { onVideoClick(videoItem) }
        })
    }
}
