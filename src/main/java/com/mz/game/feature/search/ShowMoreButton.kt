/*
 * Renders a full-width TextButton for the software section. Its click sets softwareExpanded to
 * true, and its label comes from SearchTextButtonLabel based on hasMore.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * 软件区的「展开」入口；仅渲染一颗 TextButton。
 * 点击后把 softwareExpanded 设为 true。
 */
internal class ShowMoreButton(
    private val softwareExpanded: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>
) {

    @Composable
    operator fun LazyGridItemScope.invoke() {
        // Clicking only sets true, so repeated taps change nothing; collapsing happens through the
        // header's toggle, which shares this state.
        TextButton(
            onClick = { softwareExpanded.value = true },
            modifier = Modifier.fillMaxWidth(),
            content = {
                with(SearchTextButtonLabel(hasMore)) { invoke() }
            }
        )
    }
}
