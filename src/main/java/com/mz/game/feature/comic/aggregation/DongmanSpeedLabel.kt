/*
 * Builds a white row label for the speed control. It reads 倍速 only when the speed equals exactly
 * 1f; any other value shows trimSpeed's text followed by x.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal fun DongmanSpeedLabel(
    playbackSpeed: Float,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (playbackSpeed == 1f) "倍速" else "${trimSpeed(playbackSpeed)}x",
        color = Color.White,
    )
}
