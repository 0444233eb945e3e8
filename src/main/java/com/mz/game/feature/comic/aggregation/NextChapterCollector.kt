/*
 * Calls onNextChapter with the given chapter at most once per shared flag. The call comes 600 ms
 * after the first emission, whatever that emission's value is.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.copymanga.CopyMangaChapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

private class NextChapterCollector(
    private val triggered: Ref.BooleanRef,
    private val onNextChapter: (CopyMangaChapter) -> Unit,
    private val nextChapter: CopyMangaChapter
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (triggered.element) return
        // The flag is set before the delay so emissions that arrive during the wait return early.
        triggered.element = true
        delay(600)
        onNextChapter(nextChapter)
    }
}
