/*
 * Renders a novel chapter as one vertically scrolling column of paragraphs and treats each
 * viewport-height slice of it as a page. Text comes first from an offline copy, then from a cache
 * while a network fetch refreshes it. Scroll offset, viewport height and the
 * progressReady/resumeApplied flags are shared state. Loading, restoring a saved position and
 * saving progress run in separate effects, and these flags order them so that nothing is saved
 * before the restore has run. Taps, volume keys and Home/End move by screen or page; at the last
 * page, paging forward hands the next chapter to the caller. Two bottom sheets edit reader
 * settings and pick a chapter.
 */
package com.mz.game.feature.comic.aggregation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mz.game.data.local.CopyNovelReaderMode
import com.mz.game.data.local.CopyNovelReaderSettings
import com.mz.game.data.local.CopyNovelReaderSettingsStore
import com.mz.game.data.local.CopyNovelReaderTheme
import com.mz.game.data.local.CopyNovelReadingProgress
import com.mz.game.data.local.CopyNovelReadingProgressStore
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.repository.CopyMangaRepository
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 轻小说阅读器：支持分页、滚动、自定义主题和进度恢复。
 */
@Composable
fun CopyNovelReaderScreen(
    pathWord: String,
    bookTitle: String,
    chapter: CopyMangaChapter,
    chapters: List<CopyMangaChapter>,
    onBack: () -> Unit,
    onNavigateChapter: ((CopyMangaChapter) -> Unit)? = null,
    onSwitchChapter: ((CopyMangaChapter) -> Unit)? = null,
    modifier: Modifier = Modifier,
    repository: CopyMangaRepository = remember { CopyMangaRepository() },
) {
    // The aliases only rename the callbacks. onNavigateChapter is used for sequential next-chapter
    // paging, and onSwitchChapter for picks from the catalog.
    val onBackClick = onBack
    val onNextChapter = onNavigateChapter
    val onChapterSelect = onSwitchChapter
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val focusRequester = remember { FocusRequester() }
    val readerScrollState = rememberScrollState()
    // Settings are read from the store once per composition lifetime; after that, only the
    // settings sheet's save path changes them.
    var settings by remember { mutableStateOf(CopyNovelReaderSettingsStore.load()) }
    // Keyed on book and chapter so that both flags reset whenever the chapter changes.
    // resumeApplied makes the restore one-shot. progressReady blocks saves until that restore is
    // done.
    var resumeApplied by remember(pathWord, chapter.uuid) { mutableStateOf(false) }
    var progressReady by remember(pathWord, chapter.uuid) { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showCatalog by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(true) }
    var isRefreshing by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var paragraphs by remember { mutableStateOf<List<String>>(emptyList()) }
    var chapterName by remember { mutableStateOf(chapter.name) }
    // Height in pixels of the scrollable text area, excluding the bottom bar. It stays 0 until the
    // layout has been measured, and every page calculation bails out while it is 0.
    var viewportHeightPx by remember { mutableIntStateOf(0) }
    // Sorts by chapter index and takes the entry after the current one. With sorted positions 0..2
    // and the current chapter at position 1, the result is position 2. If the current chapter is
    // last (index equals lastIndex) or absent (index -1), the result is null.
    val nextChapterInQueue = remember(chapters, chapter.uuid) {
        val sortedChapters = chapters.sortedBy { it.index }
        val index = sortedChapters.indexOfFirst { it.uuid == chapter.uuid }
        if (index in 0 until sortedChapters.lastIndex) sortedChapters[index + 1] else null
    }
    // first is the background colour and second the text colour everywhere below.
    val colors = readerThemeColors(settings.theme)
    val density = LocalDensity.current
    // The line height is the font size times the multiplier, for example 18sp × 1.5 = 27sp.
    val textStyle = remember(settings.fontSizeSp, settings.lineHeight, colors.second) {
        TextStyle(
            color = colors.second,
            fontSize = settings.fontSizeSp.sp,
            lineHeight = (settings.fontSizeSp * settings.lineHeight).sp,
        )
    }
    // The page count covers the scroll range plus one visible screen, rounded up. For example,
    // maxValue 2500 with viewport 1000 gives ceil(3500 / 1000) = 4 pages. With no scrollable
    // overflow (maxValue 0) the count is 1.
    val totalPages by remember(readerScrollState.maxValue, viewportHeightPx) {
        derivedStateOf {
            if (viewportHeightPx <= 0) 1
            else ceil((readerScrollState.maxValue + viewportHeightPx).toDouble() / viewportHeightPx).toInt().coerceAtLeast(1)
        }
    }
    // The page is 1-based and clamped to the page count. For example, offset 1500 with viewport
    // 1000 gives 1 + 1 = page 2; the end of the scroll range is always the last page.
    val currentPage by remember(readerScrollState.value, viewportHeightPx) {
        derivedStateOf {
            if (viewportHeightPx <= 0) 1
            else if (readerScrollState.value >= readerScrollState.maxValue) totalPages
            else ((readerScrollState.value / viewportHeightPx) + 1).coerceIn(1, totalPages)
        }
    }

    // Saves the position for the current chapter. Every scroll change reaches this through the
    // collector below, as do paging, page jumps and back navigation.
    fun persistProgress(
        scrollOffset: Int = readerScrollState.value,
        targetChapterUuid: String = chapter.uuid,
        targetChapterName: String = chapterName.ifBlank { chapter.name },
        force: Boolean = false,
    ) {
        // Unforced saves wait until the resume effect has set progressReady. Without that wait,
        // the initial offset 0 would overwrite the stored position before it could be restored.
        if (!force && !progressReady) return
        // The offset means nothing until text is shown and the viewport is known.
        if (paragraphs.isEmpty() || viewportHeightPx <= 0) return
        // A save aimed at another chapter is dropped, so only the chapter on screen is written.
        if (targetChapterUuid != chapter.uuid) return
        // The page is derived from the offset, for example offset 2500 with a 1000px viewport
        // gives page 3. The stored paragraph index is always 0; the pixel offset places the text.
        val calculatedPage = (scrollOffset / viewportHeightPx) + 1
        CopyNovelReadingProgressStore.save(
            CopyNovelReadingProgress(
                pathWord = pathWord,
                bookTitle = bookTitle,
                chapterUuid = targetChapterUuid,
                chapterTitle = targetChapterName,
                page = calculatedPage.coerceIn(1, totalPages),
                scrollParagraphIndex = 0,
                scrollOffsetPx = scrollOffset.coerceAtLeast(0),
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    // PAGE mode moves one full viewport and SCROLL mode moves 72% of it. With a 1000px viewport
    // that is 1000px or 720px. The target is clamped to 0..maxValue, and the clamped difference is
    // animated as a relative scroll.
    suspend fun scrollByScreen(forward: Boolean) {
        if (viewportHeightPx <= 0) return
        val moveDistance = if (settings.mode == CopyNovelReaderMode.PAGE) {
            viewportHeightPx.toFloat()
        } else {
            viewportHeightPx * 0.72f
        }
        val target = if (forward) {
            (readerScrollState.value + moveDistance).coerceAtMost(readerScrollState.maxValue.toFloat())
        } else {
            (readerScrollState.value - moveDistance).coerceAtLeast(0f)
        }
        readerScrollState.animateScrollBy(target - readerScrollState.value)
    }

    // The page start offset is (page - 1) × viewport, clamped to the scroll range. With a 1000px
    // viewport, page 3 maps to 2000, and it maps to maxValue if the content is shorter. The scroll
    // is animated in a coroutine and then saved.
    fun jumpToPage(page: Int) {
        if (viewportHeightPx <= 0) return
        val target = ((page - 1) * viewportHeightPx).coerceIn(0, readerScrollState.maxValue)
        scope.launch {
            readerScrollState.animateScrollTo(target)
            persistProgress(target)
        }
    }

    // Turns one screen forward. On the last page it moves to the next chapter instead, if one
    // exists and a navigation callback was given; otherwise it does nothing.
    fun pageForward() {
        if (currentPage >= totalPages) {
            val next = nextChapterInQueue
            if (next != null && onNextChapter != null) {
                // The save is forced so that the end position of this chapter is stored even
                // though progressReady is about to be cleared.
                persistProgress(force = true)
                // Clearing progressReady stops later scroll emissions and the dispose block from
                // writing this chapter's progress during the switch.
                progressReady = false
                onNextChapter.invoke(next)
            }
            return
        }
        scope.launch {
            scrollByScreen(forward = true)
            persistProgress()
        }
    }

    // Has no chapter boundary: on the first page the clamp in scrollByScreen keeps the offset at
    // 0.
    fun pageBackward() {
        scope.launch {
            scrollByScreen(forward = false)
            persistProgress()
        }
    }

    // Restores the saved position once per chapter. It is keyed on content, scroll range and
    // viewport so that it re-runs as layout settles, and each run returns early until everything
    // it needs exists.
    LaunchedEffect(
        pathWord,
        chapter.uuid,
        paragraphs,
        readerScrollState.maxValue,
        viewportHeightPx,
        settings.autoResume,
    ) {
        if (resumeApplied || paragraphs.isEmpty() || viewportHeightPx <= 0) return@LaunchedEffect
        // With autoResume off there is no saved progress, so the chapter opens at the top, but
        // progressReady still gets set.
        val progress = if (settings.autoResume) {
            CopyNovelReadingProgressStore.loadChapter(pathWord, chapter.uuid)
        } else {
            null
        }
        // A saved non-zero position cannot be reached while the scroll range is still 0 (text not
        // yet measured). In that case the run waits for a later one without marking the resume as
        // applied.
        if (progress != null && (progress.scrollOffsetPx > 0 || progress.page > 1) && readerScrollState.maxValue <= 0) return@LaunchedEffect
        resumeApplied = true
        // The pixel offset is preferred; a stored page number is the fallback. For example, a
        // stored page 3 with a 1000px viewport gives 2000, clamped to maxValue.
        val targetOffset = when {
            progress == null -> 0
            progress.scrollOffsetPx > 0 -> progress.scrollOffsetPx.coerceIn(0, readerScrollState.maxValue.coerceAtLeast(0))
            progress.page > 1 -> ((progress.page - 1) * viewportHeightPx).coerceIn(0, readerScrollState.maxValue.coerceAtLeast(0))
            else -> 0
        }
        if (readerScrollState.value != targetOffset) {
            readerScrollState.scrollTo(targetOffset)
        }
        // From here on, ordinary scroll saves are allowed.
        progressReady = true
        if (progress != null && targetOffset > 0) {
            // showSnackbar suspends until the message is dismissed, so it runs last and holds up
            // no other step.
            snackbarHostState.showSnackbar("已恢复阅读位置")
        }
    }

    // Loads the chapter text on every book or chapter change, after resetting position, flags and
    // content so that nothing from the previous chapter remains on screen or in saves.
    LaunchedEffect(pathWord, chapter.uuid) {
        progressReady = false
        resumeApplied = false
        readerScrollState.scrollTo(0)
        isLoading = true
        errorMessage = null
        paragraphs = emptyList()
        chapterName = chapter.name

        // An offline copy is final: the network is not queried and the refresh indicator is
        // cleared.
        val offline = withContext(Dispatchers.IO) {
            readOfflineChapter(pathWord, chapter)
        }
        if (offline != null) {
            chapterName = offline.chapterTitle.ifBlank { chapter.name }
            paragraphs = offline.paragraphs
            isLoading = false
            isRefreshing = false
            return@LaunchedEffect
        }

        // A cached copy is shown at once, and isRefreshing marks that the network fetch is still
        // running behind it.
        val cached = withContext(Dispatchers.IO) {
            readCachedChapter(pathWord, chapter)
        }
        if (cached != null) {
            chapterName = cached.chapterTitle.ifBlank { chapter.name }
            paragraphs = cached.paragraphs
            isLoading = false
        }
        isRefreshing = cached != null

        // A successful fetch replaces whatever is shown and is stored through saveChapterRead on
        // the IO dispatcher.
        val result = repository.fetchBookChapterText(pathWord, chapter.uuid)
        if (result.isSuccess) {
            val loaded = result.getOrThrow()
            chapterName = loaded.chapterTitle.ifBlank { chapter.name }
            paragraphs = loaded.paragraphs
            withContext(Dispatchers.IO) {
                saveChapterRead(pathWord, chapter, loaded)
            }
        }
        // An error is shown only when no cached text is on screen; otherwise the cached text stays
        // and the failure is silent.
        result.exceptionOrNull()?.let { error ->
            if (paragraphs.isEmpty()) {
                errorMessage = error.message
            }
        }
        isRefreshing = false
        isLoading = false
    }

    // Saves on every distinct scroll offset. persistProgress drops the emissions that arrive
    // before the resume has run.
    LaunchedEffect(pathWord, chapter.uuid) {
        snapshotFlow { readerScrollState.value }
            .distinctUntilChanged()
            .collect { persistProgress(it) }
    }

    // Focus is requested so that key events reach the onPreviewKeyEvent handler of the Scaffold.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // The chapter id and title are captured when the effect starts, so the save on leaving uses
    // the chapter that was shown rather than the one replacing it. The page here is offset /
    // viewport + 1 without the clamp that persistProgress applies.
    DisposableEffect(pathWord, chapter.uuid) {
        val chapterUuid = chapter.uuid
        val chapterTitleAtStart = chapter.name
        onDispose {
            // Like persistProgress, this save waits for progressReady; it does not check whether
            // paragraphs were loaded. It also needs a measured viewport.
            val viewport = viewportHeightPx
            if (viewport > 0 && progressReady) {
                val offset = readerScrollState.value
                CopyNovelReadingProgressStore.save(
                    CopyNovelReadingProgress(
                        pathWord = pathWord,
                        bookTitle = bookTitle,
                        chapterUuid = chapterUuid,
                        chapterTitle = chapterTitleAtStart,
                        page = offset / viewport + 1,
                        scrollParagraphIndex = 0,
                        scrollOffsetPx = offset.coerceAtLeast(0),
                        updatedAt = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    // The system back gesture saves, unforced, before leaving, the same as the top bar's back
    // button.
    BackHandler {
        persistProgress()
        onBackClick()
    }

    if (showSettings) {
        // The sheet edits a draft. Only saving replaces the live settings and writes them to the
        // store; dismissing discards the draft.
        NovelReaderSettingsSheet(
            settings = settings,
            onDismiss = { showSettings = false },
            onSave = {
                settings = it
                CopyNovelReaderSettingsStore.save(it)
                showSettings = false
            },
        )
    }

    if (showCatalog) {
        // The catalog is given a copy sorted by chapter index, the same order nextChapterInQueue
        // uses.
        NovelChapterCatalogSheet(
            chapters = chapters.sortedBy { it.index },
            currentChapterUuid = chapter.uuid,
            onDismiss = { showCatalog = false },
            onChapterClick = {
                showCatalog = false
                onChapterSelect?.invoke(it)
            },
        )
    }

    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .focusable(enabled = true)
            .onPreviewKeyEvent { event ->
                val isKeyDown = event.type == KeyEventType.KeyDown
                // Volume keys are consumed on both key down and key up while volume paging is on,
                // so the system volume does not change. Paging happens only on key down, which
                // keeps one press from paging twice.
                when {
                    settings.volumeKeyPaging && event.key == Key.VolumeDown -> {
                        if (isKeyDown) pageForward()
                        true
                    }
                    settings.volumeKeyPaging && event.key == Key.VolumeUp -> {
                        if (isKeyDown) pageBackward()
                        true
                    }
                    // Home and End act only on key down; their key-up events fall through
                    // unconsumed.
                    isKeyDown && event.key == Key.MoveHome -> {
                        jumpToPage(1)
                        true
                    }
                    isKeyDown && event.key == Key.MoveEnd -> {
                        jumpToPage(totalPages)
                        true
                    }
                    else -> false
                }
            },
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.first)
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = {
                        persistProgress()
                        onBackClick()
                    },
                ) {
                    Text("返回", color = colors.second)
                }
                Text(
                    text = chapterName.ifBlank { chapter.name },
                    modifier = Modifier.weight(1f),
                    color = colors.second,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The catalog button is disabled when no onSwitchChapter callback was supplied,
                // because a pick would have nowhere to go.
                TextButton(
                    onClick = { showCatalog = true },
                    enabled = onChapterSelect != null,
                ) {
                    Text("卷目录")
                }
                TextButton(
                    onClick = { showSettings = true },
                ) {
                    Text("设置")
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = colors.first,
    ) { paddingValues ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(colors.first),
        ) {
            // The text area is the full height minus the bottom bar. For example, 700dp minus 36dp
            // gives 664dp, which is 1660px at density 2.5.
            val textAreaHeight = maxHeight - BottomBarHeight
            val measuredViewportPx = with(density) { textAreaHeight.roundToPx() }.coerceAtLeast(0)
            // The measured height is copied into state from an effect rather than assigned during
            // composition, and only when it changes.
            LaunchedEffect(measuredViewportPx) {
                viewportHeightPx = measuredViewportPx
            }

            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = colors.second,
                )
            }
            // The pointerInput keys restart the tap detector when the next chapter or navigation
            // callback changes, so its pageForward call does not use stale values.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(textAreaHeight)
                    .pointerInput(nextChapterInQueue, onNextChapter) {
                        // Left third turns back, right third turns forward.
                        detectTapGestures { offset ->
                            when {
                                // Taps in the middle third hit neither branch and are ignored.
                                offset.x < size.width / 3f -> pageBackward()
                                offset.x > size.width * 2f / 3f -> pageForward()
                            }
                        }
                    }
                    .verticalScroll(readerScrollState)
                    .padding(
                        horizontal = ReaderHorizontalPadding,
                        vertical = ReaderVerticalPadding,
                    ),
            ) {
                // The error line is shown above the title inside the scrolling column.
                errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
                    Text(message, color = colors.second, style = MaterialTheme.typography.bodyMedium)
                }
                // The title takes the reading style in bold, so it counts toward the scroll range
                // and page count.
                Text(
                    chapterName,
                    style = textStyle,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(ParagraphSpacing))
                // Every paragraph is composed at once. The scroll range, and with it totalPages,
                // covers the whole chapter.
                paragraphs.forEach { paragraph ->
                    Text(
                        paragraph,
                        modifier = Modifier.padding(bottom = ParagraphSpacing),
                        style = textStyle,
                    )
                }
            }

            // The bar is drawn over the bottom of the box, in the space removed from the text area
            // height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(BottomBarHeight)
                    .align(Alignment.BottomCenter)
                    .background(colors.first)
                    .padding(horizontal = ReaderHorizontalPadding),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While a cached copy is being refreshed, the left label shows a sync label
                // instead of the chapter name.
                Text(
                    text = if (isRefreshing) "同步中" else chapterName,
                    modifier = Modifier.weight(1f),
                    color = colors.second,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = "$currentPage/${totalPages}",
                    color = colors.second,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NovelReaderSettingsSheet(
    settings: CopyNovelReaderSettings,
    onDismiss: () -> Unit,
    onSave: (CopyNovelReaderSettings) -> Unit,
) {
    // The draft is keyed on the incoming settings, so it resets when they change and starts from
    // them each time the sheet opens.
    val draftSettings = remember(settings) { mutableStateOf(settings) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("阅读设置", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text("翻页方式", style = MaterialTheme.typography.labelLarge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(
                    selected = draftSettings.value.mode == CopyNovelReaderMode.PAGE,
                    onClick = { draftSettings.value = draftSettings.value.copy(mode = CopyNovelReaderMode.PAGE) },
                    label = { Text("翻页") },
                )
                FilterChip(
                    selected = draftSettings.value.mode == CopyNovelReaderMode.SCROLL,
                    onClick = { draftSettings.value = draftSettings.value.copy(mode = CopyNovelReaderMode.SCROLL) },
                    label = { Text("滚动") },
                )
            }
            // The label truncates the slider value, so 17.8 shows as 17.
            Text("字号 ${draftSettings.value.fontSizeSp.toInt()}sp", style = MaterialTheme.typography.labelLarge)
            Slider(
                value = draftSettings.value.fontSizeSp,
                onValueChange = { draftSettings.value = draftSettings.value.copy(fontSizeSp = it) },
                valueRange = 14f..30f,
            )
            // String.format uses the default locale, so the decimal separator can differ by
            // device.
            Text("行距 ${"%.2f".format(draftSettings.value.lineHeight)}", style = MaterialTheme.typography.labelLarge)
            Slider(
                value = draftSettings.value.lineHeight,
                onValueChange = { draftSettings.value = draftSettings.value.copy(lineHeight = it) },
                valueRange = 1.2f..2.4f,
            )
            Text("背景主题", style = MaterialTheme.typography.labelLarge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Builds one chip per theme enum entry, labelled with the raw enum name.
                CopyNovelReaderTheme.entries.forEach { theme ->
                    FilterChip(
                        selected = draftSettings.value.theme == theme,
                        onClick = { draftSettings.value = draftSettings.value.copy(theme = theme) },
                        label = {
                            Text(theme.name)
                        },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("音量键翻页", style = MaterialTheme.typography.bodyMedium)
                Switch(
                    checked = draftSettings.value.volumeKeyPaging,
                    onCheckedChange = { draftSettings.value = draftSettings.value.copy(volumeKeyPaging = it) },
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("自动恢复进度", style = MaterialTheme.typography.bodyMedium)
                Switch(
                    checked = draftSettings.value.autoResume,
                    onCheckedChange = { draftSettings.value = draftSettings.value.copy(autoResume = it) },
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("取消")
                }
                // Hands the draft to onSave; the caller decides whether to close the sheet.
                FilledTonalButton(
                    onClick = { onSave(draftSettings.value) },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("保存")
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NovelChapterCatalogSheet(
    chapters: List<CopyMangaChapter>,
    currentChapterUuid: String,
    onDismiss: () -> Unit,
    onChapterClick: (CopyMangaChapter) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
        ) {
            Text(
                "卷目录 (${chapters.size})",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            val listState = rememberScrollState()
            // The list has a fixed 380dp height and its own scroll state, separate from the
            // reader's.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(380.dp)
                    .verticalScroll(listState),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                chapters.forEach { chapterItem ->
                    val isCurrent = chapterItem.uuid == currentChapterUuid
                    // The current chapter is highlighted with the primary container colours. The
                    // click has no ripple because the indication is null.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { onChapterClick(chapterItem) },
                        shape = RoundedCornerShape(8.dp),
                        color = if (isCurrent) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.surfaceContainerHigh
                        },
                    ) {
                        Text(
                            text = chapterItem.name,
                            modifier = Modifier.padding(8.dp),
                            color = if (isCurrent) {
                                MaterialTheme.colorScheme.onPrimaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                        )
                    }
                }
            }
        }
    }
}

// Scrolls to an absolute offset through a relative animated scroll.
private suspend fun ScrollState.animateScrollTo(value: Int) {
    animateScrollBy((value - this.value).toFloat())
}

@Composable
private fun readerThemeColors(theme: CopyNovelReaderTheme): Pair<Color, Color> {
    // DEFAULT follows the Material colour scheme; the other themes use fixed background/text
    // pairs.
    return when (theme) {
        CopyNovelReaderTheme.DEFAULT -> MaterialTheme.colorScheme.surface to MaterialTheme.colorScheme.onSurface
        CopyNovelReaderTheme.SEPIA -> Color(0xFFF4ECD8) to Color(0xFF5B4636)
        CopyNovelReaderTheme.DARK -> Color(0xFF121212) to Color(0xFFE0E0E0)
        CopyNovelReaderTheme.GREEN -> Color(0xFFE8F5E9) to Color(0xFF2E4A36)
    }
}

/**
 * Subtracted from the measured height, so it shrinks every page by this amount.
 */
private val BottomBarHeight = 36.dp
private val ReaderVerticalPadding = 8.dp
private val ReaderHorizontalPadding = 16.dp
/**
 * Applied after the title and below every paragraph.
 */
private val ParagraphSpacing = 6.dp
