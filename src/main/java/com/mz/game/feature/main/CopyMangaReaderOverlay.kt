/*
 * Shows the manga reader while its nav state is non-null, driving it from pathWord, the current
 * chapter and the chapter list. The state type is CopyNovelReaderNav, the same one the novel
 * reader uses.
 */
package com.mz.game.feature.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.mz.game.feature.comic.aggregation.CopyMangaReaderScreen
import com.mz.game.feature.comic.aggregation.CopyNovelReaderNav

@Composable
internal fun AnimatedVisibilityScope.CopyMangaReaderOverlay(
    copyComicReaderNav: MutableState<CopyNovelReaderNav?>
) {
        // Navigating copies nav with only the new chapter, so pathWord and chapters stay fixed.
        // The new value makes the screen recompose with that chapter. Back sets the state to null
        // to close it.
        copyComicReaderNav.value?.let { nav ->
            CopyMangaReaderScreen(
                pathWord = nav.pathWord,
                chapter = nav.chapter,
                chapters = nav.chapters,
                onBack = { copyComicReaderNav.value = null },
                onNavigateChapter = { ch -> copyComicReaderNav.value = nav.copy(chapter = ch) },
                modifier = Modifier.fillMaxSize()
            )
        }
}
