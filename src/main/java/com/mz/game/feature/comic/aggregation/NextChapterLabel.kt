/*
 * Shows the continue-reading label followed by the next chapter's name as a Text inside a Row.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mz.game.data.remote.copymanga.CopyMangaChapter

@Composable
private fun RowScope.NextChapterLabel(nextChapter: CopyMangaChapter) {
    Text("继续阅读 · ${nextChapter.name}")
}
