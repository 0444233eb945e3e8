/*
 * Draws one chapter line with the name on the left, taking the spare width and ellipsized to one
 * line, and a short status label pushed to the right end.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun CopyLocalChapterRow(
  chapter: CopyLocalChapterInfo,
  ready: Boolean,
  info: CopyLocalInfo,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 14.dp, vertical = 12.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = chapter.name.ifBlank {
        // A blank name falls back to a numbered label built from the zero-based index, so index 0
        // shows as 1; novels get volume wording and every other kind gets chapter wording.
        if (info.kind == "novel") "第 ${chapter.index + 1} 卷" else "第 ${chapter.index + 1} 话"
      },
      modifier = Modifier.weight(1f),
      style = MaterialTheme.typography.bodyMedium,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    Text(
      text = when {
        // Readiness is checked first, so an unready chapter shows the not-ready label even for
        // novels, and only ready non-novels show the page count.
        !ready -> "未就绪"
        info.kind == "novel" -> "可离线读"
        else -> "${chapter.pageCount} 页"
      },
      style = MaterialTheme.typography.labelSmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
