/*
 * Renders one chapter row in a lazy list and enables it only when the chapter's folder under
 * workDir holds readable content. The same flag is passed to CopyLocalChapterRow for drawing.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import java.io.File

/** One chapter row; clickable only when the chapter's content is present on disk. */
@Composable
internal fun LazyItemScope.CopyChapterItem(
  items: List<CopyLocalChapterInfo>,
  index: Int,
  bookInfo: CopyLocalInfo,
  workDir: File,
  onChapterClick: (CopyLocalChapterInfo) -> Unit,
) {
  val chapter = items[index]
  // Novels need both the complete flag and an existing chapter text file. Any other kind counts as
  // ready once at least one page is listed.
  val selected =
    if (bookInfo.kind == CopyLocalInfo.KIND_NOVEL) {
      chapter.complete &&
        CopyLocalPaths.chapterTextFile(File(workDir, chapter.folder)).exists()
    } else {
      CopyComicDownloadStore.listChapterPages(File(workDir, chapter.folder)).isNotEmpty()
    }
  // The remembered click lambda is rebuilt when selected, the callback or the chapter changes, and
  // it rechecks selected before calling back.
  Surface(
    onClick =
      remember(selected, onChapterClick, chapter) {
        { if (selected) onChapterClick(chapter) }
      },
    enabled = selected,
    shape = RoundedCornerShape(10.dp),
    color = MaterialTheme.colorScheme.surface,
  ) { CopyLocalChapterRow(chapter, selected, bookInfo) }
}
