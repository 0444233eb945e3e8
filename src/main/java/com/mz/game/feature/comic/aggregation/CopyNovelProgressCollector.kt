/*
 * Forwards each Int emitted by a flow to persistProgress, together with the reader's scroll,
 * chapter and page state. It only does so once progress is marked ready, paragraphs are loaded and
 * the viewport has a measured height. Values that arrive before all three hold are dropped, not
 * queued.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import kotlinx.coroutines.flow.FlowCollector

private class CopyNovelProgressCollector(
    private val progressReady: MutableState<Boolean>,
    private val paragraphs: MutableState<List<String>>,
    private val viewportHeightPx: MutableIntState,
    private val scrollState: ScrollState,
    private val chapter: CopyMangaChapter,
    private val pathWord: String,
    private val bookTitle: String,
    private val chapterTitle: MutableState<String>,
    private val totalPages: State<Int>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // All three checks must pass: for example, an emission while viewportHeightPx is still 0,
        // before the first layout, is ignored even if paragraphs are present.
        if (progressReady.value && paragraphs.value.isNotEmpty() && viewportHeightPx.intValue > 0) {
            persistProgress(
                scrollState, chapter, pathWord, bookTitle, chapterTitle, progressReady,
                paragraphs, viewportHeightPx, totalPages, value
            )
        }
    }
}
