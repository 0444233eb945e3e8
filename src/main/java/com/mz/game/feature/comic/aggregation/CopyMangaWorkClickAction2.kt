/*
 * Routes a click on a work to the comic callback or the novel callback, chosen by the tab captured
 * when the action was built.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.copymanga.CopyMangaWorkItem

internal class CopyMangaWorkClickAction2(
    private val selectedTab: CopyMangaContentTab,
    private val onComicClick: (CopyMangaWorkItem) -> Unit,
    private val item: CopyMangaWorkItem,
    private val onNovelClick: (CopyMangaWorkItem) -> Unit
) : () -> Unit {
    override fun invoke() {
        when (selectedTab) {
            CopyMangaContentTab.Comic -> onComicClick(item)
            CopyMangaContentTab.Novel -> onNovelClick(item)
        }
    }
}
