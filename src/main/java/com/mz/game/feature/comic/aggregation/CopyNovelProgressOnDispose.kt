/*
 * When the owning DisposableEffect leaves composition, saves the current scroll position of the
 * novel reader to CopyNovelReadingProgressStore. It turns the pixel offset into a one-based page
 * number using the measured viewport height. It records no paragraph index, only the raw pixel
 * offset.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import com.mz.game.data.local.CopyNovelReadingProgress
import com.mz.game.data.local.CopyNovelReadingProgressStore

private class CopyNovelProgressOnDispose(
    private val scrollState: ScrollState,
    private val pathWord: String,
    private val bookTitle: String,
    private val chapterUuid: String,
    private val chapterTitle: String,
    private val viewportHeightPx: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        val offset = scrollState.value
        val viewport = viewportHeightPx.intValue
        // Without this check, the integer division below would throw an ArithmeticException when
        // the viewport has not been measured yet, so nothing is saved in that case.
        if (viewport > 0) {
            CopyNovelReadingProgressStore.save(
                CopyNovelReadingProgress(
                    pathWord = pathWord,
                    bookTitle = bookTitle,
                    chapterUuid = chapterUuid,
                    chapterTitle = chapterTitle,
                    page = (offset / viewport + 1).coerceAtLeast(1),
                    scrollParagraphIndex = 0,
                    scrollOffsetPx = offset.coerceAtLeast(0),
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
    }
}
