/*
 * Supplies the text for the software expand button and picks the label from hasMore.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 展开软件 TextButton 的文案：按 hasMore 选择显示内容。
 */
internal class SearchTextButtonLabel(
    private val hasMore: MutableState<Boolean>
) {

    @Composable
    operator fun RowScope.invoke() {
        // true shows 展开全部软件 and false shows 展开软件网格; reading the state recomposes the label when it
        // flips.
        val more = hasMore.value
        androidx.compose.material3.Text(if (more) "展开全部软件" else "展开软件网格")
    }
}
