package com.mz.game.feature.comic.aggregation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

@Composable
private fun ChapterTitleText(
    chapterTitle: MutableState<String>,
    fromLocal: MutableState<Boolean>
) {
    Text(
        buildString {
            // Blank or whitespace-only titles fall back to the generic reading label.
            append(chapterTitle.value.ifBlank { "阅读" })
            // Offline suffix shows when fromLocal is set; the whole line ellipsizes.
            if (fromLocal.value) append(" · 离线")
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
