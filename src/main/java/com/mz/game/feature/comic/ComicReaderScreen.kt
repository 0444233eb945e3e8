/*
 * Shows a comic chapter as a vertical scroll of page images. ComicReaderScreen fetches the chapter
 * from the repository and keeps its state in MutableState holders. It passes those holders by
 * reference to ComicReaderScreenContent and preloadFirstPages, so both read the latest pages, read
 * id and scramble id. Separate effects scroll back to the top when new pages arrive, offer the
 * next chapter once when the last page comes into view, and start preloading on the IO dispatcher.
 * Each still page is read from a bitmap cache and loaded on a miss; GIF URLs go to an animated
 * image instead.
 */
package com.mz.game.feature.comic

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.comic.ComicAssetUrls
import com.mz.game.data.remote.dto.ComicChapterDto
import com.mz.game.data.remote.dto.ComicReadPageDto
import com.mz.game.data.repository.ComicRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.withContext

/**
 * Reader screen for one chapter. A change of chapterId reloads everything, and onSwitchChapter
 * being null turns off the automatic next-chapter prompt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComicReaderScreen(
    chapterId: Long,
    chapterTitle: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    chapters: List<ComicChapterDto> = emptyList(),
    /** 切到下一章（读到本章末尾或点「继续阅读」时）。 */
    onSwitchChapter: ((ComicChapterDto) -> Unit)? = null,
    repository: ComicRepository = remember { ComicRepository() },
) {
    val onBackClick = onBack
    val onNextChapter = onSwitchChapter
    // The state objects themselves are kept, not only their delegates, because the content and the
    // preloader take the holders rather than the values.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val pagesState = remember { mutableStateOf<List<ComicReadPageDto>>(emptyList()) }
    var pages by pagesState
    val scrambleIdState = remember { mutableStateOf(0L) }
    var scrambleId by scrambleIdState
    // Starts as the requested chapterId and is replaced by the chapterId the server returns, which
    // is the id used for page loading.
    val readChapterIdState = remember { mutableStateOf(chapterId) }
    var readChapterId by readChapterIdState
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Recomputed only when the chapter list or the current id changes. Null means there is no next
    // chapter, and then the end-of-chapter effect does nothing.
    val nextChapter = remember(chapters, chapterId) {
        findNextComicChapter(chapters, chapterId)
    }
    // 1-based page number for display. Index 0 shows page 1. The value is clamped to pages.size,
    // so with 10 pages an extra list item at index 10 still shows 10 rather than 11. An empty list
    // shows 0.
    val currentPageIndex = remember {
        derivedStateOf {
            if (pages.isEmpty()) 0 else (listState.firstVisibleItemIndex + 1).coerceIn(1, pages.size)
        }
    }
    // Becomes true once the first visible item is past index 2, or past index 0 and scrolled more
    // than 240 px into it.
    val showScrollToTop = remember {
        derivedStateOf {
            listState.firstVisibleItemIndex > 2 ||
                (listState.firstVisibleItemIndex > 0 && listState.firstVisibleItemScrollOffset > 240)
        }
    }

    // Clears the old pages before fetching, so the list and the other effects never mix two
    // chapters. If chapterId changes mid-fetch, this run is cancelled. On failure the error is the
    // exception message, which can itself be null. Loading ends on either outcome.
    LaunchedEffect(chapterId) {
        loading = true
        error = null
        pages = emptyList()
        repository.fetchChapterRead(chapterId)
            .onSuccess {
                pages = it.pages.orEmpty()
                scrambleId = it.scrambleId
                readChapterId = it.chapterId
            }
            .onFailure { error = it.message }
        loading = false
    }

    // Also keyed on chapterId, so a new chapter starts at its first page even if the list object
    // compares equal.
    LaunchedEffect(chapterId, pages) {
        if (pages.isNotEmpty()) {
            listState.scrollToItem(0)
        }
    }

    // Offers the next chapter at most once for each chapterId, page list and next chapter.
    // distinctUntilChanged passes only the change into view, and prompted blocks later arrivals in
    // the same run, so scrolling away and back does not prompt again. onNextChapter is not a key:
    // the value present at launch is the one called.
    LaunchedEffect(chapterId, pages, nextChapter) {
        if (pages.isEmpty() || nextChapter == null || onNextChapter == null) return@LaunchedEffect
        var prompted = false
        // True while the last page is scrolled fully into view.
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            if (layoutInfo.totalItemsCount == 0) {
                false
            } else {
                // An empty visible list counts as not at the end.
                val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@snapshotFlow false
                // Allows 48 px of slack, so a last page whose bottom is up to 48 px below the
                // viewport end still counts as reached.
                lastVisibleItem.index >= pages.lastIndex &&
                    lastVisibleItem.offset + lastVisibleItem.size <= layoutInfo.viewportEndOffset + 48
            }
        }
            .distinctUntilChanged()
            .filter { reachedEnd -> reachedEnd }
            .collect {
                if (!prompted) {
                    prompted = true
                    onNextChapter(nextChapter)
                }
            }
    }

    // readChapterId and scrambleId are keys, so preloading runs again when the server response
    // replaces them. The work runs on the IO dispatcher so it stays off the main thread.
    LaunchedEffect(pages, readChapterId, scrambleId) {
        if (pages.isEmpty()) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            preloadFirstPages(
                pagesState = pagesState,
                readIdState = readChapterIdState,
                scrambleIdState = scrambleIdState,
            )
        }
    }

    // ComicReaderScreenContent returns a function of the scaffold padding, which is invoked here
    // with innerPadding.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { ComicChapterTitle(chapterTitle) },
                navigationIcon = { ComicBackButton(onBackClick) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black.copy(alpha = 0.85f),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = Color.Black,
    ) { innerPadding ->
        ComicReaderScreenContent(
            loading = loadingState,
            errorMessage = errorState,
            listState = listState,
            nextChapter = nextChapter,
            onNextChapter = onNextChapter,
            scope = coroutineScope,
            pages = pagesState,
            readId = readChapterIdState,
            scrambleId = scrambleIdState,
            showScrollToTop = showScrollToTop,
            currentPage = currentPageIndex,
        )(innerPadding)
    }
}

/**
 * End-of-chapter block: a "chapter finished" label and a button showing the next chapter's title,
 * which calls onNextChapter.
 */
@Composable
internal fun ComicNextChapterFooter(
    nextChapterTitle: String,
    onNextChapter: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF121212))
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "本章已读完",
            color = Color.White.copy(alpha = 0.55f),
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onNextChapter,
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("继续阅读 · $nextChapterTitle")
        }
    }
}

/**
 * One page. A bitmap is taken from ComicPageBitmapCache when present; otherwise it is loaded
 * through ComicPageImageLoader, with a placeholder or a failure message shown in the meantime.
 */
@Composable
internal fun ComicReaderPageImage(
    pageIndex: Int,
    totalPages: Int,
    imageUrl: String,
    contentDescription: String,
    chapterId: Long,
    scrambleId: Long,
    modifier: Modifier = Modifier,
) {
    // GIFs skip the bitmap cache and loader entirely, so animation is kept.
    if (ComicImageFormat.isGifUrl(imageUrl)) {
        ComicReaderAnimatedPageImage(
            pageIndex = pageIndex,
            imageUrl = imageUrl,
            modifier = modifier,
        )
        return
    }
    // The key holds the same four values the loader receives. A different chapter id or scramble
    // id therefore never reuses another decode of the same URL.
    val cacheKey = remember(imageUrl, contentDescription, chapterId, scrambleId) {
        ComicPageBitmapCache.cacheKey(
            imageUrl = imageUrl,
            readId = chapterId,
            scrambleId = scrambleId,
            alt = contentDescription,
        )
    }
    // Read from the cache during composition, so a cached page draws on the first frame without a
    // spinner.
    var bitmap by remember(cacheKey) {
        mutableStateOf(ComicPageBitmapCache.get(cacheKey))
    }
    var loading by remember(cacheKey) { mutableStateOf(bitmap == null) }
    var failed by remember(cacheKey) { mutableStateOf(false) }

    // Checks the cache again, because it may have been filled since the state was created. The
    // loader returning null is the only failure signal.
    LaunchedEffect(cacheKey) {
        val cached = ComicPageBitmapCache.get(cacheKey)
        if (cached != null) {
            bitmap = cached
            loading = false
            failed = false
            return@LaunchedEffect
        }
        loading = true
        failed = false
        val loaded = ComicPageImageLoader.load(
            imageUrl = imageUrl,
            readId = chapterId,
            scrambleId = scrambleId,
            alt = contentDescription,
        )
        bitmap = loaded
        failed = loaded == null
        loading = false
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: loading wins over failed, and the image draws only when neither applies.
        // After a load, a null bitmap always means failed is true.
        when {
            // The fixed 2:3 placeholder gives each unloaded page a height, so the list does not
            // collapse while pages load.
            loading -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .background(Color(0xFF121212)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Color(0xFF7C5CFF),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "第 $pageIndex / $totalPages 页加载中…",
                    color = Color.White.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            failed -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .background(Color(0xFF1A1A1A)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "第 $pageIndex 页加载失败",
                    color = Color.White.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // FillWidth makes the height follow the bitmap's own aspect ratio.
            bitmap != null -> Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = "第 $pageIndex 页",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth,
            )
        }
    }
}

/**
 * Animated page. The URL is resolved first, and whether it is a proxy URL decides the external
 * flag passed to ComicAnimatedPageImage.
 */
@Composable
private fun ComicReaderAnimatedPageImage(
    pageIndex: Int,
    imageUrl: String,
    modifier: Modifier = Modifier,
) {
    val resolvedImageUrl = remember(imageUrl) { ComicAssetUrls.resolve(imageUrl) }
    val useProxy = remember(resolvedImageUrl) { ComicAssetUrls.isProxyUrl(resolvedImageUrl) }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        ComicAnimatedPageImage(
            model = resolvedImageUrl,
            external = useProxy,
            contentDescription = "第 $pageIndex 页",
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
    }
}
