/*
 * Draws a row's fixed "默认配置" caption, stretched by weight to fill the spare width, followed by the
 * model name in small muted text.
 */
package com.mz.game.feature.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.ThinkingModelLabel(model: String) {
    Text("默认配置", modifier = Modifier.weight(1f))
    Text(model, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
