package com.mz.game.feature.comic.aggregation

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

internal class ChapterTitleText(
    private val chapterTitleState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        val chapterTitle = chapterTitleState.value
        // A blank or whitespace-only title falls back to "阅读", so the bar never shows an empty
        // title; long titles stay on one line with an ellipsis.
        Text(
            text = chapterTitle.ifBlank { "阅读" },
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
