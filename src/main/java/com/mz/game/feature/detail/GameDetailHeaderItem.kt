/*
 * Builds the header lazy item of the game detail list, stacking the header, review banner, an
 * optional member banner, stats, a left-aligned discussion entry and the tab row in that order.
 * The selected tab index lives in the shared MutableIntState, which the tab row both reads and
 * writes.
 */
package com.mz.game.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.ui.component.GameDiscussionEntryCard
import com.mz.game.ui.component.MemberPremiumBanner
import kotlin.enums.EnumEntries

/**
 * Header lazy item. It reads displayGameState.value while composing, so the header, banner and
 * stats follow state changes.
 */
internal class GameDetailHeaderItem(
    private val isMember: Boolean,
    private val tabs: EnumEntries<DetailTab>,
    private val selectedTabState: MutableIntState,
    private val displayGameState: MutableState<SoftwareDisplayItem>,
    private val onOpenDiscussion: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    /**
     * itemScope is not used; the parameter exists only to match the LazyItemScope function type.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        GameDetailHeader(displayGame = displayGameState.value)
        // 审核状态提示
        GameDetailReviewBanner(displayGame = displayGameState.value)
        // isMember is fixed per instance, so showing or hiding the member banner needs a new item.
        if (isMember) {
            MemberPremiumBanner(
                text = "赞赏会员加速下载与专属标识已启用",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }
        // Stats read the same state as the header, so a new game value refreshes both.
        GameDetailStatsRow(displayGame = displayGameState.value)
        // 交流区入口（左对齐）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Only the click callback is passed here; opening the discussion is left to the
            // caller.
            GameDiscussionEntryCard(onClick = onOpenDiscussion)
        }
        // 详情标签栏
        DetailTabRow(
            tabs = tabs, selectedTabIndex = selectedTabState.intValue,
            onTabSelected = { selectedTabState.intValue = it })
    }
}
