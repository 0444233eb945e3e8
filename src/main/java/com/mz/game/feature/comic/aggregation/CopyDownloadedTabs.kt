/*
 * Renders two tabs bound to one shared integer state, where 0 is the comic list and 1 is the novel
 * list, and tapping a tab writes its index.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
private fun CopyDownloadedTabs(
    tabIndex: MutableIntState,
) {
    // Selection is derived from the state, so any other writer of tabIndex moves the highlight
    // too.
    Tab(
        selected = tabIndex.intValue == 0,
        onClick = { tabIndex.intValue = 0 },
        text = { Text("漫画") },
    )
    Tab(
        selected = tabIndex.intValue == 1,
        onClick = { tabIndex.intValue = 1 },
        text = { Text("小说") },
    )
}
