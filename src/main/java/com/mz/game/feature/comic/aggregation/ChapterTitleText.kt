/*
 * Shows a chapter title as one line that is ellipsized on overflow, with a fixed label when the
 * title is blank. The function form also appends an offline suffix when fromLocal is true. The
 * class form holds only the title state and styles the text with the theme's titleSmall.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.MaterialTheme

@Composable
private fun ChapterTitleText(
    chapterTitle: MutableState<String>,
    fromLocal: MutableState<Boolean>
) {
    Text(
        buildString {
            append(chapterTitle.value.ifBlank { "阅读" })
            if (fromLocal.value) append(" · 离线")
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

internal class ChapterTitleText(
    private val chapterTitleState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // Reading the state here makes this composable recompose whenever the title changes.
        val chapterTitle = chapterTitleState.value
        Text(
            text = chapterTitle.ifBlank { "阅读" },
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
