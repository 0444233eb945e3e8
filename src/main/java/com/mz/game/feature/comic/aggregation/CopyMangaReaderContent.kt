/*
 * Renders the body of a comic chapter reader as a composable lambda that takes scaffold padding.
 * It shows a centred spinner while loading, an error text when loading failed and no pages exist,
 * and otherwise a black vertical list of page images with a scroll-to-top button and a page jump
 * bar laid over it. All display state is read from State holders passed in, so the view follows
 * whoever updates them; the shown code never writes to them. The button and the jump bar scroll
 * the same LazyListState that the list uses, and they do it by launching coroutines on the given
 * scope.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.feature.comic.ComicPageJumpBar
import com.mz.game.ui.component.ScrollToTopFab
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─── 阅读器主体内容 ─────────────────────────────────────────────
internal class CopyMangaReaderContent(
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val pages: MutableState<List<Any>>,
    private val listState: LazyListState,
    private val context: Context,
    private val nextChapter: CopyMangaChapter?,
    private val onNextChapter: ((CopyMangaChapter) -> Unit)?,
    private val scope: CoroutineScope,
    private val showScrollToTop: State<Boolean>,
    private val currentPage: State<Int>
) : @Composable (PaddingValues) -> Unit {

    /**
     * Loading takes priority over everything else. The error branch needs both a message and an
     * empty page list, so an error raised after pages already arrived still leaves those pages
     * readable.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        if (loading.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Color(0xFF7C5CFF),
                    strokeWidth = 2.5.dp
                )
            }
        } else {
            // When the message is null, this condition is false and the list branch runs even with
            // zero pages, which gives an empty black list with no jump bar.
            if (errorMessage.value != null && pages.value.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = errorMessage.value ?: "",
                        color = Color.White.copy(alpha = 0.7f)
                    )
                }
            } else {
                // ─── LazyColumn 正文 + FAB 叠加层 ────
                // 叠加在漫画正文上方：回到顶部 FAB + 底部页码条
                // 拖动进度条跳页
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.TopStart
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black),
                        state = listState
                    ) {
                        buildListContent(
                            nextChapter = nextChapter,
                            onNextChapter = onNextChapter,
                            pages = pages,
                            context = context,
                            lazyColumn = this
                        )
                    }
                    ScrollToTopFab(
                        visible = showScrollToTop.value && !loading.value,
                        onClick = { scrollToTop(scope, listState) },
                        modifier = Modifier.padding(bottom = 72.dp)
                    )
                    // The bar only exists while pages are present, which is what makes the clamp
                    // in jumpToPage valid. Its total counts pages only, not the footer item. The
                    // next-chapter action passed to it is null when there is no next chapter.
                    if (pages.value.isNotEmpty()) {
                        ComicPageJumpBar(
                            currentPage = currentPage.value,
                            totalPages = pages.value.size,
                            onJumpToPage = { page -> jumpToPage(scope, listState, pages, page) },
                            modifier = Modifier.align(Alignment.BottomCenter),
                            hasNextChapter = nextChapter != null && onNextChapter != null,
                            onNextChapter = nextChapter?.let { next -> { onNextChapter?.invoke(next) } }
                        )
                    }
                }
            }
        }
    }

    /**
     * Adds one list item per page in order, then the optional footer. So page index n is always
     * list item n and the footer sits after the last page, which is the mapping jumpToPage and
     * scrollToTop rely on.
     */
    private fun buildListContent(
        nextChapter: CopyMangaChapter?,
        onNextChapter: ((CopyMangaChapter) -> Unit)?,
        pages: MutableState<List<Any>>,
        context: Context,
        lazyColumn: LazyListScope
    ) {
        // The list is read once here. The key and content lambdas index into this same snapshot,
        // so they agree on which item sits at which index.
        val list = pages.value
        // File pages are keyed by their absolute path, and any other value by its index plus its
        // string form. For example, a string at index 3 becomes "url-3-" followed by that string.
        lazyColumn.items(
            count = list.size,
            key = { index ->
                val item = list[index]
                when (item) {
                    is File -> "file-${item.absolutePath}"
                    else -> "url-$index-$item"
                }
            },
            itemContent = { index ->
                val item = list.getOrNull(index)
                if (item != null) {
                    // The page value goes straight to Coil as request data, so both File and
                    // non-File entries load through one path. FillWidth on a full-width image
                    // gives each page a height from its own aspect ratio.
                    SubcomposeAsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(item)
                            .crossfade(false)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                        // A loading page keeps a page's height, so the end of the chapter is not in view at once.
                        loading = { Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(Color(0xFF121212))) },
                        contentScale = ContentScale.FillWidth
                    )
                }
            }
        )

        // 阅读完当前章节时提供“下一话”入口
        if (nextChapter != null && onNextChapter != null) {
            // The fixed key cannot clash with page keys, because every page key starts with
            // "file-" or "url-".
            lazyColumn.item(key = "next-chapter-footer") {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The click passes the chapter given at construction, the same one the jump
                    // bar's next-chapter action uses.
                    Button(
                        onClick = { onNextChapter(nextChapter) },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF9F8FFF),
                            contentColor = Color.White
                        ),
                        shape = RoundedCornerShape(6.dp)
                    ) {
                        Text("阅读下一话")
                    }
                }
            }
        }
    }

    /**
     * Item 0 is the first page, because pages are added before the footer.
     */
    private fun scrollToTop(scope: CoroutineScope, listState: LazyListState) {
        // animateScrollToItem is a suspend function, so it has to run in a coroutine; launching
        // one keeps the click handler from blocking.
        scope.launch {
            listState.animateScrollToItem(0)
        }
    }

    private fun jumpToPage(
        scope: CoroutineScope,
        listState: LazyListState,
        pages: MutableState<List<Any>>,
        page: Int
    ) {
        // Each jump starts its own coroutine on the shared scope, so the bar's callback returns
        // right away.
        scope.launch {
            // The bar's page numbers are 1-based; page items come first in the list, so page n is
            // item n - 1, clamped into the page range (page 40 with 30 pages scrolls to item 29).
            // Callers must ensure pages is non-empty; the jump bar is only shown then.
            listState.animateScrollToItem((page - 1).coerceIn(0, pages.value.size - 1))
        }
    }
}
