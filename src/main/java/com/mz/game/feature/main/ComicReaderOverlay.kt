/*
 * Shows the comic reader while comicReaderNav is non-null, so that state alone decides which
 * chapter is open.
 */
package com.mz.game.feature.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.mz.game.feature.comic.ComicReaderScreen

@Composable
internal fun AnimatedVisibilityScope.ComicReaderOverlay(
    comicReaderNav: MutableState<ComicReaderNav?>
) {
        // Switching chapters copies nav, which keeps the sorted chapter list and changes only the
        // id and title, using the same blank-name fallback. Back clears the state to hide the
        // reader.
        comicReaderNav.value?.let { nav ->
            ComicReaderScreen(
                chapterId = nav.chapterId,
                chapterTitle = nav.chapterTitle,
                onBack = { comicReaderNav.value = null },
                modifier = Modifier.fillMaxSize(),
                chapters = nav.chapters,
                onSwitchChapter = { ch -> comicReaderNav.value = nav.copy(chapterId = ch.id, chapterTitle = ch.name.ifBlank { "第 ${ch.sort} 话" }) }
            )
        }
}
