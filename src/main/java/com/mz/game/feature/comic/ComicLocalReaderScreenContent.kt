/*
 * Renders a local comic chapter as a vertically scrolling list of page images, with a page jump
 * bar laid over the bottom. The class holds the page files, a shared LazyListState and a
 * current-page State, and is then called as a composable with the screen padding. The jump bar
 * shows the current page and scrolls that same list state in the given coroutine scope, so the
 * list and the bar stay in step. When both a next chapter and its callback are present, a footer
 * item and the bar's next-chapter action lead to it.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ComicLocalReaderScreenContent(
    private val pageFiles: List<File>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val nextChapter: ComicLocalChapterInfo?,
    private val onNextChapter: ((ComicLocalChapterInfo) -> Unit)?,
    private val scope: CoroutineScope,
    private val currentPage: androidx.compose.runtime.State<Int>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // With no pages, only a centered placeholder message is composed, with neither the list
        // nor the jump bar.
        if (pageFiles.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                androidx.compose.material3.Text(
                    text = "没有可预览的图片",
                    color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f)
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                androidx.compose.foundation.lazy.LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // Absolute paths are the item keys, so each page file needs a distinct path,
                    // since LazyColumn rejects duplicate keys.
                    itemsIndexed(
                        pageFiles,
                        key = { _, file -> file.absolutePath }) { index, file ->
                        ComicLocalPageImage(
                            pageFile = file,
                            pageNumber = index + 1
                        )
                    }
                    // The footer comes after the last page at index pageFiles.size, so page jumps,
                    // which stop at lastIndex, never land on it.
                    if (nextChapter != null && onNextChapter != null) {
                        item(
                            key = "next-chapter-footer",
                            content = ComicLocalNextChapterItem(nextChapter, onNextChapter),
                        )
                    }
                }
                // Reading currentPage.value here makes the bar recompose when that state changes;
                // a requested page is clamped to a list index, so with 10 pages, page 12 goes to
                // index 9 and page 0 to index 0.
                ComicPageJumpBar(
                    currentPage = currentPage.value,
                    totalPages = pageFiles.size,
                    onJumpToPage = { page ->
                        scope.launch {
                            // Page numbers are 1-based; list items are 0-based.
                            listState.scrollToItem(
                                (page - 1).coerceIn(0, pageFiles.lastIndex)
                            )
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomCenter),
                    hasNextChapter = nextChapter != null && onNextChapter != null,
                    onNextChapter = nextChapter?.let { next ->
                        { onNextChapter?.invoke(next) }
                    },
                )
            }
        }
    }
}
