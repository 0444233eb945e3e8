/*
 * Renders the 软件 section header with a divider. Its trailing text summarises loaded items, and its
 * click flips softwareExpanded, the same state that ShowMoreButton sets.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.domain.model.SoftwareDisplayItem

/**
 * 软件区段说明行：标题、总数/已加载条数；点击切换展开状态。
 * totalPages > 0 时展示 total，否则只展示已加载条数。
 */
internal class SoftwareSectionHeader(
    private val totalPages: MutableState<Int>,
    private val total: MutableState<Int>,
    private val games: MutableState<List<SoftwareDisplayItem>>,
    private val softwareExpanded: MutableState<Boolean>
) {

    @Composable
    operator fun LazyGridItemScope.invoke() {
        // With totalPages 3, total 57 and 20 games, this reads "共 57 条 · 已加载 20"; with totalPages
        // 0, it falls back to "已加载 20 条".
        val trailing = if (totalPages.value > 0) "共 ${total.value} 条 · 已加载 ${games.value.size}" else "已加载 ${games.value.size} 条"

        // expanded reflects the same state that onClick inverts, so each tap flips the header's
        // shown state.
        SearchSectionHeader(
            title = "软件",
            trailingText = trailing,
            expanded = softwareExpanded.value,
            showDivider = true,
            onClick = { softwareExpanded.value = !softwareExpanded.value }
        )
    }
}
