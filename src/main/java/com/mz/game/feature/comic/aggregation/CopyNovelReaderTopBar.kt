/*
 * Builds the reader's Material 3 top bar. The title slot shows the current chapterTitle. The
 * navigation slot receives onBackClick along with the scroll, chapter, paragraph, viewport and
 * page-count state. The actions slot gets chapter selection plus the catalog and settings
 * visibility flags. All of these are passed through from the caller as shared state objects, so
 * the slots read and change the same values the rest of the reader uses.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.mz.game.data.remote.copymanga.CopyMangaChapter

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CopyNovelReaderTopBar(
    backgroundColor: Color,
    textColor: Color,
    chapterTitle: MutableState<String>,
    scrollState: ScrollState,
    chapter: CopyMangaChapter,
    progressReady: MutableState<Boolean>,
    totalPages: State<Int>,
    pathWord: String,
    bookTitle: String,
    onBackClick: () -> Unit,
    paragraphs: MutableState<List<String>>,
    viewportHeightPx: MutableIntState,
    onChapterSelect: (CopyMangaChapter) -> Unit,
    showCatalog: MutableState<Boolean>,
    showSettings: MutableState<Boolean>
) {
    // statusBarsPadding keeps the bar below the system status bar. The container uses the reader
    // background at 0.96 alpha, so the bar matches the page colour while staying almost fully
    // opaque.
    TopAppBar(
        title = { CopyNovelReaderTopBarTitle(chapterTitle) },
        modifier = Modifier.statusBarsPadding(),
        navigationIcon = {
            CopyNovelReaderTopBarNavigation(
                scrollState, chapter, progressReady, totalPages, pathWord,
                bookTitle, onBackClick, textColor, chapterTitle,
                paragraphs, viewportHeightPx
            )
        },
        actions = { CopyNovelReaderTopBarActions(onChapterSelect, showCatalog, textColor, showSettings) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = backgroundColor.copy(alpha = 0.96f),
            titleContentColor = textColor
        )
    )
}
