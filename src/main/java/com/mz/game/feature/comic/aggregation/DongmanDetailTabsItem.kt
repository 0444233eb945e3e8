/*
 * Shows the detail tab row. The selected tab index lives in a shared MutableIntState that the tab
 * callback overwrites.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.mz.game.data.remote.dongman.DongmanVideoDetail

internal class DongmanDetailTabsItem(
    private val detail: DongmanVideoDetail,
    private val selectedTab: MutableIntState
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val onTabSelected = remember(selectedTab) {
            { tab: Int -> selectedTab.intValue = tab }
        }
        // Clamps the comment count so a negative value such as -1 is shown as 0.
        DetailTabs(selectedTab.intValue, maxOf(detail.commentCount, 0), onTabSelected)
    }
}
