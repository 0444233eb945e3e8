/*
 * Draws the footer shown at the end of a chapter: a dimmed "chapter finished" label above a button
 * that hands the captured next chapter to onNextChapter. The chapter and callback are fixed when
 * the object is built, so showing a different next chapter needs a new instance.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.copymanga.CopyMangaChapter

// 列表项 — 当前章节末尾的「本章已读完」+下一章按钮
class NextChapterItem(
    private val onNextChapter: (CopyMangaChapter) -> Unit,
    private val nextChapter: CopyMangaChapter,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A full-width dark block with fixed padding; its children are centred horizontally.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF121212))
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "本章已读完",
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The click only calls onNextChapter with the captured chapter; loading that chapter
            // and moving the list are left to the callback.
            Button(
                onClick = { onNextChapter(nextChapter) },
                shape = RoundedCornerShape(14.dp),
            ) {
                // The button label is built from the same chapter that the click passes on.
                NextChapterButtonContent(nextChapter = nextChapter)
            }
        }
    }
}
