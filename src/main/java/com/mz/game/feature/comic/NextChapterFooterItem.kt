/*
 * Builds the list footer that offers the next chapter, labelled with the chapter's display name.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mz.game.data.remote.dto.ComicChapterDto

@Composable
fun LazyItemScope.NextChapterFooterItem(
    nextChapter: ComicChapterDto,
    onNextChapter: (ComicChapterDto) -> Unit,
) {
    val chapterName = nextChapter.displayName()
    // Keyed on the callback and the chapter, so one click lambda is reused across recompositions
    // and is rebuilt only when either changes.
    val onClick = remember(onNextChapter, nextChapter) {
        { onNextChapter(nextChapter) }
    }
    ComicNextChapterFooter(
        nextChapterTitle = chapterName,
        onNextChapter = onClick,
    )
}
