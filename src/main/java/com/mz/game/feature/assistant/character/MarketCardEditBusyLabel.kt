/*
 * Supplies the save button's label inside a Row. busy is a MutableState read during composition,
 * so changing busy.value recomposes this text without building a new instance.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 「保存 / 保存中…」按钮文案（匿名内部类）。
 *
 * 保存中为「保存中…」、否则「保存」——Row 内的标签文本。
 */
internal class MarketCardEditBusyLabel(
    private val busy: MutableState<Boolean>
) {
    /** 主按钮的标签文本（`.content()`）。 */
    @Composable
    fun RowScope.Content() {
        Text(
            text = if (busy.value) "保存中…" else "保存"
        )
    }
}
