/*
 * Shows one comic chapter as a scrolling page list on a black scaffold. It reads pages from local
 * files first and asks the repository for image URLs only when none are found. Loading, error and
 * page values live in remembered holders, which are passed as State objects to
 * CopyMangaReaderContent. Effects keyed on the path word and chapter uuid reset and load the
 * chapter, scroll back to the top once pages arrive, and call onNavigateChapter once when the end
 * of the last page comes into view.
 */
package com.mz.game.feature.comic.aggregation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.repository.CopyMangaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.withContext

/** 拷贝漫画章节阅读器。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CopyMangaReaderScreen(
    pathWord: String,
    chapter: CopyMangaChapter,
    chapters: List<CopyMangaChapter>,
    onBack: () -> Unit,
    onNavigateChapter: ((CopyMangaChapter) -> Unit)? = null,
    modifier: Modifier = Modifier,
    repository: CopyMangaRepository = remember { CopyMangaRepository() },
) {
    val onBackClick = onBack
    val onNextChapter = onNavigateChapter
    // The key closes this reader before a screen composed under it (the downloads' local detail) takes it.
    BackHandler(onBack = onBackClick)
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberLazyListState()

    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorState
    val pagesState = remember { mutableStateOf<List<Any>>(emptyList()) }
    var pages by pagesState
    var fromLocal by remember { mutableStateOf(false) }
    var chapterTitle by remember { mutableStateOf(chapter.name) }

    val uuid = chapter.uuid
    // The neighbour is chosen by index, not by list order: for indices 3, 1, 2 with the current
    // chapter at 2, the next is 3. The last chapter or an unknown uuid gives null, which turns off
    // auto-advance.
    val nextChapter = remember(chapters, uuid) {
        val ordered = chapters.sortedBy { it.index }
        val index = ordered.indexOfFirst { it.uuid == uuid }
        if (index >= 0 && index < ordered.lastIndex) ordered[index + 1] else null
    }

    val pageIndexState = remember {
        derivedStateOf {
            // One-based page counter: first visible item 4 shows page 5, clamped to pages.size,
            // and 0 while there are no pages.
            if (pages.isEmpty()) 0 else (scrollState.firstVisibleItemIndex + 1).coerceIn(1, pages.size)
        }
    }
    val isScrolledFarState = remember {
        derivedStateOf {
            // True once past the third item, or when past the first item and scrolled more than
            // 240 px into the visible one.
            scrollState.firstVisibleItemIndex > 2 ||
                (scrollState.firstVisibleItemIndex > 0 && scrollState.firstVisibleItemScrollOffset > 240)
        }
    }

    LaunchedEffect(pathWord, chapter.uuid) {
        // Reset everything first so a previous chapter's pages or error are not shown while the
        // new one loads.
        loading = true
        errorMessage = null
        pages = emptyList()
        fromLocal = false
        chapterTitle = chapter.name

        // 先读本地页面，命中则直接阅读，不请求网络。
        val local = withContext(Dispatchers.IO) { localFiles(pathWord, chapter) }
        if (local.isNotEmpty()) {
            pages = local
            fromLocal = true
            chapterTitle = chapter.name
            loading = false
            return@LaunchedEffect
        }

        // On failure the pages stay empty and errorMessage gets the exception message, which may
        // be null. Loading is cleared on both paths.
        repository.fetchComicChapterImages(pathWord, chapter.uuid)
            .onSuccess {
                chapterTitle = it.chapterTitle.ifBlank { chapter.name }
                pages = it.imageUrls
            }
            .onFailure { errorMessage = it.message }
        loading = false
    }

    // 切换章节时回到顶部
    LaunchedEffect(pathWord, chapter.uuid, pages) {
        // Keying on pages reruns this whenever a new list is set, and an empty list has no item 0
        // to scroll to.
        if (pages.isNotEmpty()) {
            scrollState.scrollToItem(0)
        }
    }

    LaunchedEffect(pathWord, chapter.uuid, pages, nextChapter) {
        // Auto-advance needs loaded pages, a next chapter and a callback, otherwise no scroll
        // watching starts.
        if (pages.isEmpty() || nextChapter == null || onNextChapter == null) return@LaunchedEffect
        var triggered = false
        snapshotFlow {
            val layout = scrollState.layoutInfo
            if (layout.totalItemsCount == 0) false else {
                val lastVisible = layout.visibleItemsInfo.lastOrNull() ?: return@snapshotFlow false
                // At the end when the last visible item is the final page and its bottom edge sits
                // within 48 px of the viewport end.
                lastVisible.index >= pages.lastIndex &&
                    (lastVisible.offset + lastVisible.size <= layout.viewportEndOffset + 48)
            }
        }
            .distinctUntilChanged()
            .filter { it }
            .collect {
                // The flag keeps onNextChapter to at most one call per run of this effect, and a
                // rerun on changed keys starts it again as false.
                if (!triggered) {
                    triggered = true
                    onNextChapter(nextChapter)
                }
            }
    }

    // CopyMangaReaderContent returns a function that is called with the scaffold's innerPadding.
    // It gets State holders rather than values, so it reads the latest loading, error, page and
    // scroll state itself.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { CopyMangaReaderTitle(chapterTitle, fromLocal) },
                navigationIcon = { CopyMangaBackButton(onBackClick) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black.copy(alpha = 0.85f),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = Color.Black,
    ) { innerPadding ->
        CopyMangaReaderContent(
            loading = loadingState,
            errorMessage = errorState,
            pages = pagesState,
            listState = scrollState,
            context = context,
            nextChapter = nextChapter,
            onNextChapter = onNextChapter,
            scope = coroutineScope,
            showScrollToTop = isScrolledFarState,
            currentPage = pageIndexState,
        )(innerPadding)
    }
}
