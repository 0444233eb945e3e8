/*
 * Renders a scrollable danmaku settings panel in which each control reports a changed copy of the
 * current settings through onChange instead of changing anything in place. The class holds one
 * fixed DanmakuSettings snapshot, so the caller must rebuild the panel with the new value before
 * an edit shows. Every slider receives settings.enabled along with its value and range. The close
 * button only calls onDismiss.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class DanmakuSettingsPanelContent(
    private val settings: DanmakuSettings,
    private val accent: Color,
    private val onChange: (DanmakuSettings) -> Unit,
    private val onDismiss: () -> Unit,
) {
    /**
     * As an operator, invoke lets a built instance be called like a composable function, for
     * example panel().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = "弹幕设置",
                    style = MaterialTheme.typography.titleSmall,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
                // The weighted spacer takes the free width, which pushes the close button to the
                // right edge of the header row.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Close, "关闭", tint = Color.White, modifier = Modifier.size(16.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            SettingSwitchRow("显示弹幕", settings.enabled, accent) {
                onChange(settings.copy(enabled = it))
            }
            Spacer(Modifier.height(4.dp))
            // The label shows one decimal place, so a speed of 1.5 reads "1.5x".
            SettingSliderRow("滚动速度", "%.1f".format(settings.speed) + "x", settings.speed, 0.5f..2.2f, accent, settings.enabled) {
                onChange(settings.copy(speed = it))
            }
            // toInt truncates, so an opacity of 0.75 reads "75%" and 0.999 reads "99%".
            SettingSliderRow("透明度", "${(settings.opacity * 100).toInt()}%", settings.opacity, 0.25f..1.0f, accent, settings.enabled) {
                onChange(settings.copy(opacity = it))
            }
            SettingSliderRow("字号", "%.1f".format(settings.fontScale) + "x", settings.fontScale, 0.8f..1.6f, accent, settings.enabled) {
                onChange(settings.copy(fontScale = it))
            }
            // The integer count is shown as a float so it can use the slider, and steps = 5 is
            // passed with the 3..9 range.
            SettingSliderRow("轨道数", "${settings.trackCount}", settings.trackCount.toFloat(), 3f..9f, accent, settings.enabled, steps = 5) {
                // toInt truncates, so a value such as 4.9999 becomes 4. coerceIn then keeps the
                // stored count within 3..9.
                onChange(settings.copy(trackCount = it.toInt().coerceIn(3, 9)))
            }
            Spacer(Modifier.height(4.dp))
            Text("调整即时生效", color = Color.White.copy(alpha = 0.4f), style = MaterialTheme.typography.labelSmall)
        }
    }
}
