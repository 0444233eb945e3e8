/*
 * Turns taps on the novel reader into page turns. detectTapGestures passes each tap offset, and
 * the tap's horizontal position relative to the measured width picks pageBackward or pageForward.
 * Both receive the shared scroll, viewport, settings and progress state, so a page turn can also
 * record reading progress. The chapter-handover arguments go only to the forward path.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.mz.game.data.local.CopyNovelReaderSettings
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import kotlinx.coroutines.CoroutineScope

private suspend fun PointerInputScope.detectPageTaps(
    coroutineScope: CoroutineScope,
    scrollState: ScrollState,
    viewportHeightPx: MutableIntState,
    settings: MutableState<CopyNovelReaderSettings>,
    chapter: CopyMangaChapter,
    pathWord: String,
    bookTitle: String,
    chapterTitle: MutableState<String>,
    progressReady: MutableState<Boolean>,
    paragraphs: MutableState<List<String>>,
    totalPages: State<Int>,
    nextChapter: CopyMangaChapter?,
    onNextChapter: (CopyMangaChapter) -> Unit,
    currentPage: State<Int>
) {
    detectTapGestures { offset ->
        val width = size.width
        // Left third pages back, right third pages forward, middle does nothing.
        when {
            // With a 1080 px wide area, taps with x below 356.4 page back and taps above 723.6
            // page forward. A tap in between matches no branch and does nothing.
            offset.x < width * 0.33f -> pageBackward(
                coroutineScope, scrollState, viewportHeightPx, settings,
                chapter, pathWord, bookTitle, chapterTitle,
                progressReady, paragraphs, totalPages
            )
            // Only this branch gets nextChapter, which may be null, and onNextChapter, so paging
            // past the end of the chapter can move to the following one.
            offset.x > width * 0.67f -> pageForward(
                nextChapter, onNextChapter, coroutineScope,
                currentPage, totalPages, scrollState, chapter,
                pathWord, bookTitle, chapterTitle, progressReady,
                paragraphs, viewportHeightPx, settings
            )
        }
    }
}
