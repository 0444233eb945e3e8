/*
 * Supplies the import button's label inside a Row, showing the in-progress text while importing is
 * true. Because importing is a plain Boolean, the text changes only when a new instance is built.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 「导入并开聊 / 导入中…」按钮文案（匿名内部类）。
 *
 * 导入期间为「导入中…」、否则「导入并开聊」——Row 内的标签文本。
 */
internal class MarketCardDetailImportLabel(
    private val importing: Boolean
) {
    /** 主按钮的标签文本（`.content()`）。 */
    @Composable
    fun RowScope.Content() {
        Text(
            text = if (importing) "导入中…" else "导入并开聊"
        )
    }
}
