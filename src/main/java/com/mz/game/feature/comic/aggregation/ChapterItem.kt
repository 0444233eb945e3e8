/*
 * Renders a lazy-list chapter row from an index: the entry at that index of the shared item list
 * is cast to a chapter, paired with the book in a remembered ChapterClick, and shown in a rounded,
 * slightly elevated surface filled by ChapterSurfaceContent.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyNovelWorkDetail

// Renders one chapter row of the novel detail list as a clickable surface.
class ChapterItem(
    private val items: List<Any>,
    private val onChapterClick: (CopyNovelWorkDetail, CopyMangaChapter) -> Unit,
    private val book: CopyNovelWorkDetail,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The entry must be a CopyMangaChapter; any other type throws ClassCastException.
        val chapter = items[index] as CopyMangaChapter
        // Keyed on all three values, so the same ChapterClick instance survives recomposition
        // until one of them changes.
        val onClick = remember(onChapterClick, book, chapter) {
            ChapterClick(onChapterClick, book, chapter)
        }
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            ChapterSurfaceContent(chapter)
        }
    }
}
