/*
 * Renders the body of a comic reader in one of three states: a spinner with loading text, a
 * centred error message, or a black vertical list of page images. The list can end in a
 * next-chapter footer, and a scroll-to-top button and a bottom page-jump bar sit over it.
 * ComicReaderScreenContent holds the screen's shared state handles and is invoked with the
 * scaffold padding. Each list row passes only its position to ComicPageItem, which reads the page
 * back out of the same pages state. Scrolling runs in the supplied coroutine scope through
 * scrollToTop and scrollToPage.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.ComicChapterDto
import com.mz.game.data.remote.dto.ComicReadPageDto
import com.mz.game.ui.component.ScrollToTopFab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds state handles that belong to the caller; reading their values inside invoke makes this
 * content recompose when they change.
 */
internal class ComicReaderScreenContent(
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val listState: LazyListState,
    private val nextChapter: ComicChapterDto?,
    private val onNextChapter: ((ComicChapterDto) -> Unit)?,
    private val scope: CoroutineScope,
    private val pages: MutableState<List<ComicReadPageDto>>,
    private val readId: MutableState<Long>,
    private val scrambleId: MutableState<Long>,
    private val showScrollToTop: State<Boolean>,
    private val currentPage: State<Int>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Loading is checked first, so an error message set while loading is still true stays
        // hidden until loading turns false.
        if (loading.value) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = Color(0xFF7C5CFF),
                        strokeWidth = 2.5.dp
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("初始化接口中…", color = Color.White.copy(alpha = 0.65f))
                }
            }
        } else if (errorMessage.value != null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) { Text(errorMessage.value.orEmpty(), color = Color.Companion.White.copy(alpha = 0.70f)) }
        } else {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.TopStart
            ) {
                LazyColumn(modifier = Modifier.fillMaxSize().background(Color.Black), state = listState) {
                    val pageList = pages.value
                    // The key joins page.index with the list position so repeated page.index
                    // values still give unique keys, e.g. two pages with index 3 at positions 3
                    // and 7 become "3-3" and "3-7". The row ignores the page object and re-reads
                    // it by position.
                    itemsIndexed(pageList, key = { i, page -> "${page.index}-$i" }) { idx, _ ->
                        ComicPageItem(pages, readId, scrambleId, idx)
                    }
                    val nextInfo = nextChapter
                    // The footer appears only when both a next chapter and a callback exist; if
                    // either is missing, the list simply ends after the last page.
                    if (nextInfo != null && onNextChapter != null) {
                        item(key = "next-chapter-footer") { NextChapterFooterItem(nextChapter = nextInfo, onNextChapter = onNextChapter) }
                    }
                }
                // The click starts the scroll in the supplied scope, so it runs as a coroutine
                // outside composition.
                ScrollToTopFab(visible = showScrollToTop.value, onClick = { scope.launch { scrollToTop(listState) } }, modifier = Modifier.padding(bottom = 72.dp))
                // Taken from the current list, so an empty chapter gives the jump bar a total of
                // 0.
                val total = pages.value.size
                val nextInfo = nextChapter
                // A handler exists whenever a next chapter is known; the callback itself may still be absent
                val nextHandler: (() -> Unit)? = if (nextInfo != null) {
                    { onNextChapter?.invoke(nextInfo) }
                } else {
                    null
                }
                // hasNextChapter needs both the chapter and the callback, although nextHandler is
                // non-null whenever a chapter is known. A page chosen in the bar is passed
                // together with pages to scrollToPage.
                ComicPageJumpBar(
                    currentPage = currentPage.value, totalPages = total,
                    onJumpToPage = { p -> scope.launch { scrollToPage(listState, p, pages) } }, hasNextChapter = nextInfo != null && onNextChapter != null,
                    onNextChapter = nextHandler, modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }
}

/** 页列表中的一页：按位置从共享的页状态取页，后一页上移 2dp 与前一页衔接。 */
@Composable
internal fun ComicPageItem(
    pages: MutableState<List<ComicReadPageDto>>,
    readId: MutableState<Long>,
    scrambleId: MutableState<Long>,
    index: Int,
) {
    // If the position is no longer in the list, for example after the list shrank, the row draws
    // nothing.
    val page = pages.value.getOrNull(index) ?: return
    // Page numbers are 1-based, so index 4 shows as page 5.
    ComicReaderPageImage(
        pageIndex = index + 1,
        totalPages = pages.value.size,
        imageUrl = page.imageUrl,
        contentDescription = page.alt,
        chapterId = readId.value,
        scrambleId = scrambleId.value,
        // Each page reports 2dp less height, so the next one is laid 2dp up over the seam.
        modifier = Modifier.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            // For example, a 300px image at density 2.5 reports 295px, since 2dp rounds to 5px.
            // coerceAtLeast(0) stops an image shorter than 2dp from reporting a negative height.
            layout(placeable.width, (placeable.height - 2.dp.roundToPx()).coerceAtLeast(0)) { placeable.place(0, 0) }
        },
    )
}
