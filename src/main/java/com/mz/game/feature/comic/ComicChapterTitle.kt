/*
 * Shows a chapter title on a single line, cutting off any overflow with an ellipsis.
 */
package com.mz.game.feature.comic

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun ComicChapterTitle(chapterTitle: String) {
    Text(
        text = chapterTitle,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
