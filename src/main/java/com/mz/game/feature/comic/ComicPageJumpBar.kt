package com.mz.game.feature.comic

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * 阅读器底部页码条：当前页 / 总页数，拖动滑块松手后跳到该页（页码从 1 起）；有下一章时带「下一章」。
 */
@Composable
fun ComicPageJumpBar(
    currentPage: Int,
    totalPages: Int,
    onJumpToPage: (Int) -> Unit,
    modifier: Modifier = Modifier,
    hasNextChapter: Boolean = false,
    onNextChapter: (() -> Unit)? = null,
) {
    // The slider follows the list until the user drags it; the drag value is applied on release.
    var dragging by remember { mutableFloatStateOf(-1f) }
    val shown = if (dragging >= 1f) dragging.roundToInt() else currentPage
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = Color.Black.copy(alpha = 0.72f),
        contentColor = Color.White,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("$shown / $totalPages", style = MaterialTheme.typography.labelMedium)
            if (totalPages > 1) {
                Slider(
                    value = shown.coerceIn(1, totalPages).toFloat(),
                    onValueChange = { dragging = it },
                    onValueChangeFinished = {
                        if (dragging >= 1f) onJumpToPage(dragging.roundToInt())
                        dragging = -1f
                    },
                    valueRange = 1f..totalPages.toFloat(),
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                )
            } else {
                Row(modifier = Modifier.weight(1f)) {}
            }
            if (hasNextChapter && onNextChapter != null) {
                TextButton(onClick = onNextChapter) { Text("下一章", color = Color.White) }
            }
        }
    }
}
