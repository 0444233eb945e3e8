/*
 * Collects a Boolean trigger flow and, on the first emission, waits 600 ms and then opens the
 * given next chapter.
 */
package com.mz.game.feature.comic

import com.mz.game.data.remote.dto.ComicChapterDto
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class NextChapterCollector(
    private val triggered: Ref.BooleanRef,
    private val onNextChapter: (ComicChapterDto) -> Unit,
    private val nextChapter: ComicChapterDto,
) : FlowCollector<Boolean> {
    // Fires only once, after a short delay.
    override suspend fun emit(value: Boolean) {
        if (triggered.element) return
        // The flag is set before the delay, so emissions during the wait or later are ignored;
        // because it is a shared Ref, resetting it elsewhere re-arms the collector.
        triggered.element = true
        delay(600)
        onNextChapter(nextChapter)
    }
}
