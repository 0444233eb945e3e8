package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.mz.game.data.remote.copymanga.CopyMangaWorkItem

/**
 * The tab is fixed when this is built, so clicks follow that tab, and any tab but Comic goes to
 * onNovelClick.
 */
private class CopyMangaHubItemContent(
    private val items: List<CopyMangaWorkItem>,
    private val selectedTab: CopyMangaContentTab,
    private val onComicClick: (CopyMangaWorkItem) -> Unit,
    private val onNovelClick: (CopyMangaWorkItem) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val item = items[index]
        CopyMangaWorkCard(
            item = item,
            onClick = {
                // Opens the work with the handler matching the selected tab.
                if (selectedTab == CopyMangaContentTab.Comic) onComicClick(item) else onNovelClick(item)
            },
        )
    }
}
