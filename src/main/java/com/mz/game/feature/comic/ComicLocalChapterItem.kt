/*
 * Builds the lazy-list row for a downloaded chapter. It counts the chapter's page files in its
 * folder under workDir and shows a rounded surface that opens the chapter only when at least one
 * page exists.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import java.io.File

internal fun ComicLocalChapterItem(
    items: List<ComicLocalChapterInfo>,
    workDir: File,
    onChapterClick: (ComicLocalChapterInfo) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val chapter = items[index]
    val pageCount = ComicDownloadStore.listChapterPages(File(workDir, chapter.folder)).size
    val onItemClick = {
        if (pageCount > 0) onChapterClick(chapter)
    }

    Surface(
        onClick = onItemClick,
        enabled = pageCount > 0,
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        content = chapterContent(chapter, pageCount),
    )
}
