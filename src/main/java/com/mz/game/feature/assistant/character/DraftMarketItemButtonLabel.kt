/*
 * Renders a market item's import button label, switching to an in-progress text while importing is
 * true.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DraftMarketItemButtonLabel(importing: Boolean) {
    Text(if (importing) "导入中…" else "沿用并接着聊")
}
