/*
 * Renders a lazy-grid cell as a work card, from either fetched work items or stored favorites
 * converted with toWorkItem. Each class reads the item at the grid index and sends the card's
 * click to the comic or novel handler according to the selected tab. The favorite variant keeps
 * its click lambda in remember, so it is rebuilt only when the tab, a handler or the converted
 * item changes.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mz.game.data.local.entity.CopyMangaFavoriteEntity
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.repository.toWorkItem

private class CopyMangaHubItemContent(
    private val items: List<CopyMangaWorkItem>,
    private val selectedTab: CopyMangaContentTab,
    private val onComicClick: (CopyMangaWorkItem) -> Unit,
    private val onNovelClick: (CopyMangaWorkItem) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie inside items, or the lookup throws IndexOutOfBoundsException.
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

private class CopyMangaHubFavoriteItemContent(
    private val items: List<CopyMangaFavoriteEntity>,
    private val selectedTab: CopyMangaContentTab,
    private val onComicClick: (CopyMangaWorkItem) -> Unit,
    private val onNovelClick: (CopyMangaWorkItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val favorite = items[index]
        val item = favorite.toWorkItem()
        val clickAction = remember(selectedTab, onComicClick, item, onNovelClick) {
            {
                // Route the click to the handler matching the selected tab
                if (selectedTab == CopyMangaContentTab.Novel) {
                    onNovelClick(item)
                } else {
                    onComicClick(item)
                }
            }
        }
        CopyMangaWorkCard(
            item = item,
            onClick = clickAction,
        )
    }
}
