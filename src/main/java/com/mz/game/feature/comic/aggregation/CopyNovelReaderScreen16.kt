/*
 * Renders the body of a novel chapter reader as a Compose content slot that takes scaffold
 * padding. It shows a spinner, an error, an empty-chapter notice or the scrollable paragraph text,
 * and overlays a page bar at the bottom. The class holds state holders owned by the caller and
 * reads their values during composition, so changes to them recompose this content. The same
 * holders go to the paging helpers: a gesture block built from CopyNovelReaderScreen16Block, and
 * jumpToPage, pageBackward and pageForward, which the page bar calls. The measured box height,
 * minus the bar, is written to viewportHeightPx, which these helpers receive together with
 * scrollState.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.mz.game.data.local.CopyNovelReaderSettings
import com.mz.game.data.local.CopyNovelReaderTheme
import com.mz.game.data.remote.copymanga.CopyMangaChapter

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable function type so an instance can be passed directly wherever a
 * (PaddingValues) -> Unit composable slot is expected.
 */
private class CopyNovelReaderScreen16(
    private val backgroundColor: Color,
    private val density: Density,
    private val viewportHeightPx: MutableIntState,
    private val scrollState: ScrollState,
    private val scope: CoroutineScope,
    private val chapter: CopyMangaChapter,
    private val progressReady: MutableState<Boolean>,
    private val totalPages: State<Int>,
    private val pathWord: String,
    private val bookTitle: String,
    private val currentPage: State<Int>,
    private val nextChapter: CopyMangaChapter?,
    private val onNextChapter: ((CopyMangaChapter) -> Unit)?,
    private val textColor: Color,
    private val loading: MutableState<Boolean>,
    private val paragraphs: MutableState<List<String>>,
    private val errorMessage: MutableState<String?>,
    private val settings: MutableState<CopyNovelReaderSettings>,
    private val chapterTitle: MutableState<String>,
    private val textStyle: TextStyle,
    private val refreshing: MutableState<Boolean>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(
        padding: PaddingValues
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(backgroundColor)
                .onSizeChanged { size ->
                    // Visible reading height excludes the bottom page bar.
                    val bottomPx = with(density) { BottomBarHeight.roundToPx() }
                    // Subtracts the bar height in pixels from the box height and clamps the result
                    // to at least 1, so a box shorter than the bar gives 1 rather than zero or a
                    // negative value. For example, a 2000 px box with a bar that rounds to 168 px
                    // gives 1832.
                    viewportHeightPx.intValue = (size.height - bottomPx).coerceAtLeast(1)
                },
        ) {
            // Branches are tried in order. The first three apply only while paragraphs is empty,
            // so once text exists, a later loading or error state keeps the old text on screen and
            // only the small refreshing spinner signals activity.
            when {
                // Shown only for a load that has no text yet, even if an error is also set,
                // because this branch is checked first.
                loading.value && paragraphs.value.isEmpty() ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.width(24.dp).height(24.dp),
                            color = textColor,
                            strokeWidth = 2.dp,
                        )
                    }
                errorMessage.value != null && paragraphs.value.isEmpty() ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = errorMessage.value.orEmpty().ifBlank { "章节加载失败" },
                            modifier = Modifier.padding(horizontal = 24.dp),
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                        )
                    }
                // Reached when there is no text, loading is false and there is no error, so the
                // chapter simply came back empty.
                paragraphs.value.isEmpty() ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "本章暂无正文",
                            color = textColor.copy(alpha = 0.7f),
                        )
                    }
                else -> {
                    // Modifier order matters here. The bottom padding sits outside verticalScroll,
                    // so the scroll viewport stops above the page bar. The later padding sits
                    // inside the scrolled content, so those margins scroll with the text. The
                    // gesture handler restarts only when the reading mode or the total page count
                    // changes. A block object rebuilt on other recompositions is not picked up
                    // until then, which is why the block takes state holders rather than their
                    // current values.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(bottom = BottomBarHeight)
                            .verticalScroll(scrollState)
                            .pointerInput(
                                settings.value.mode,
                                totalPages.value,
                                CopyNovelReaderScreen16Block(
                                    scope,
                                    scrollState,
                                    viewportHeightPx,
                                    settings,
                                    chapter,
                                    pathWord,
                                    bookTitle,
                                    chapterTitle,
                                    progressReady,
                                    paragraphs,
                                    totalPages,
                                    nextChapter,
                                    onNextChapter,
                                    currentPage,
                                ),
                            )
                            .padding(horizontal = ReaderHorizontalPadding, vertical = ReaderVerticalPadding),
                    ) {
                        // Blank paragraphs are not drawn but stay in the paragraphs list that is
                        // handed to the paging helpers.
                        paragraphs.value.forEach { paragraph ->
                            if (paragraph.isNotBlank()) {
                                Text(
                                    text = paragraph,
                                    style = textStyle,
                                    modifier = Modifier.padding(bottom = ParagraphSpacing),
                                )
                            }
                        }
                        // The footer is the last item of the scrolled content, so it only appears
                        // once the reader reaches the end. Its condition matches the
                        // hasNextChapter value given to the page bar.
                        if (nextChapter != null && onNextChapter != null) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 16.dp, bottom = 24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = "下一卷：${nextChapter.name}",
                                    color = textColor.copy(alpha = 0.65f),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                Spacer(Modifier.height(6.dp))
                                // Passes the chapter captured at construction, so a tap always
                                // opens the chapter this instance was built with.
                                TextButton(onClick = { onNextChapter(nextChapter) }) {
                                    Text("进入下一卷")
                                }
                            }
                        }
                    }
                    // Drawn after the column inside the same outer Box, so the spinner sits above
                    // the text in the top-right corner while the existing paragraphs stay
                    // readable.
                    if (refreshing.value) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp)
                                .width(18.dp)
                                .height(18.dp),
                            color = textColor.copy(alpha = 0.5f),
                            strokeWidth = 2.dp,
                        )
                    }
                }
            }

            // The bar is hidden during any load, even a refresh that keeps the old paragraphs, so
            // page controls cannot act on text that is about to be replaced.
            if (paragraphs.value.isNotEmpty() && !loading.value) {
                // Each callback forwards the same state holders to the paging helpers, which work
                // out scrolling and pages from them. onNextChapter is null when there is no next
                // chapter. When a next chapter exists but the callback is null, the lambda does
                // nothing because of the safe call.
                NovelReaderPageBar(
                    currentPage = currentPage.value,
                    totalPages = totalPages.value,
                    onPageSelected = { page ->
                        jumpToPage(
                            scrollState = scrollState,
                            scope = scope,
                            viewportHeightPx = viewportHeightPx,
                            chapter = chapter,
                            pathWord = pathWord,
                            bookTitle = bookTitle,
                            chapterTitle = chapterTitle,
                            progressReady = progressReady,
                            paragraphs = paragraphs,
                            totalPages = totalPages,
                            page = page,
                        )
                    },
                    modifier = Modifier.align(Alignment.BottomCenter),
                    isDarkTheme = settings.value.theme == CopyNovelReaderTheme.DARK,
                    hasNextChapter = nextChapter != null && onNextChapter != null,
                    onNextChapter = nextChapter?.let { next -> { onNextChapter?.invoke(next) } },
                    onPageBackward = {
                        pageBackward(
                            scope = scope,
                            scrollState = scrollState,
                            viewportHeightPx = viewportHeightPx,
                            settings = settings,
                            chapter = chapter,
                            pathWord = pathWord,
                            bookTitle = bookTitle,
                            chapterTitle = chapterTitle,
                            progressReady = progressReady,
                            paragraphs = paragraphs,
                            totalPages = totalPages,
                        )
                    },
                    onPageForward = {
                        pageForward(
                            nextChapter = nextChapter,
                            onNextChapter = onNextChapter,
                            scope = scope,
                            currentPage = currentPage,
                            totalPages = totalPages,
                            scrollState = scrollState,
                            chapter = chapter,
                            pathWord = pathWord,
                            bookTitle = bookTitle,
                            chapterTitle = chapterTitle,
                            progressReady = progressReady,
                            paragraphs = paragraphs,
                            viewportHeightPx = viewportHeightPx,
                            settings = settings,
                        )
                    },
                )
            }
        }
    }
}
