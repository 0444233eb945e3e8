/*
 * Shows the novel reader while copyNovelReaderNav is non-null, driving it from the pathWord,
 * bookTitle, current chapter and chapter list held in that state.
 */
package com.mz.game.feature.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.mz.game.feature.comic.aggregation.CopyNovelReaderNav
import com.mz.game.feature.comic.aggregation.CopyNovelReaderScreen

@Composable
internal fun AnimatedVisibilityScope.CopyNovelReaderOverlay(
    copyNovelReaderNav: MutableState<CopyNovelReaderNav?>
) {
        // onNavigateChapter and onSwitchChapter do the same thing here: each copies nav with just
        // the new chapter and keeps pathWord, bookTitle and chapters. Setting the state to null on
        // back removes the screen from composition.
        copyNovelReaderNav.value?.let { nav ->
            CopyNovelReaderScreen(
                pathWord = nav.pathWord,
                bookTitle = nav.bookTitle,
                chapter = nav.chapter,
                chapters = nav.chapters,
                onBack = { copyNovelReaderNav.value = null },
                onNavigateChapter = { ch -> copyNovelReaderNav.value = nav.copy(chapter = ch) },
                onSwitchChapter = { ch -> copyNovelReaderNav.value = nav.copy(chapter = ch) },
                modifier = Modifier.fillMaxSize()
            )
        }
}
