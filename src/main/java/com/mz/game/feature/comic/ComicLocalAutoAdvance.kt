/*
 * Flow collector that opens the given next chapter once, 600 ms after its first emission, whatever
 * the emitted value.
 */
package com.mz.game.feature.comic

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ComicLocalAutoAdvance(
    private val triggered: Ref.BooleanRef,
    private val onNextChapter: (ComicLocalChapterInfo) -> Unit,
    private val nextChapter: ComicLocalChapterInfo,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!triggered.element) {
            // The flag is set before the delay so that emissions arriving during the wait are
            // ignored.
            triggered.element = true
            delay(600)
            onNextChapter(nextChapter)
        }
    }
}
