/*
 * Builds the footer item that labels the next chapter with its display name and opens that chapter
 * when tapped.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ComicLocalNextChapterItem(
    nextChapter: ComicLocalChapterInfo,
    onNextChapter: (ComicLocalChapterInfo) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    val label = nextChapter.displayName()
    val onClick = {
        onNextChapter(nextChapter)
    }
    ComicNextChapterFooter(label, onClick)
}
