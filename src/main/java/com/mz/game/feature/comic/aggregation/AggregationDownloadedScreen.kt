/*
 * Shows the works downloaded from three sources as tabs and lets the user open, read, cancel or
 * delete them. The three sources are the one behind ComicDownloadStore and ComicDownloadManager,
 * Copy comics and Copy novels. AggregationDownloadedScreen keeps all navigation in remembered
 * local state. A selected work or chapter replaces the tabbed grid with a detail or reader screen,
 * and a pending delete shows a confirmation dialog over whatever is on screen. The lists are
 * reloaded from the stores on first composition, after leaving a detail screen, after a delete,
 * and whenever a progress flow reports a finished or failed task.
 */
package com.mz.game.feature.comic.aggregation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.feature.comic.ComicDownloadManager
import com.mz.game.feature.comic.ComicDownloadProgress
import com.mz.game.feature.comic.ComicDownloadStatus
import com.mz.game.feature.comic.ComicDownloadStore
import com.mz.game.feature.comic.ComicLocalChapterInfo
import com.mz.game.feature.comic.ComicLocalDetailScreen
import com.mz.game.feature.comic.ComicLocalInfo
import com.mz.game.feature.comic.ComicLocalReaderScreen
import java.io.File

/**
 * Each recomposition, the final when picks exactly one view by priority: JM chapter reader, JM
 * detail, Copy detail, then the tab grid. Both reader callbacks take a CopyNovelReaderNav; the
 * comic one is used for every Copy item whose kind is not "novel".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AggregationDownloadedScreen(
    onBack: () -> Unit,
    onOpenComicReader: (CopyNovelReaderNav) -> Unit,
    onOpenNovelReader: (CopyNovelReaderNav) -> Unit,
    modifier: Modifier = Modifier,
    initialTab: AggregationDownloadTab = AggregationDownloadTab.JmComic,
) {
    val onBackClick = onBack
    val onOpenCopyComicReader = onOpenComicReader
    val onOpenCopyNovelReader = onOpenNovelReader
    val context = LocalContext.current
    // indexOf gives the tab's position among the enum entries, and coerceAtLeast(0) keeps it a
    // valid non-negative index. The value is remembered, so a later change to initialTab does not
    // move the selection.
    var tabIndex by remember { mutableIntStateOf(AggregationDownloadTab.entries.indexOf(initialTab).coerceAtLeast(0)) }

    // Each list pairs a work's directory with the metadata its store read for it. The lists start
    // empty until refreshAll fills them.
    var jmItems by remember { mutableStateOf<List<Pair<java.io.File, ComicLocalInfo>>>(emptyList()) }
    var copyComicItems by remember { mutableStateOf<List<Pair<java.io.File, CopyLocalInfo>>>(emptyList()) }
    var copyNovelItems by remember { mutableStateOf<List<Pair<java.io.File, CopyLocalInfo>>>(emptyList()) }

    // openJm holds the JM work whose detail is shown, openJmChapter the chapter being read in it,
    // and openCopy the Copy work whose detail is shown. The chapter pair holds the chapter's own
    // folder, not the work directory.
    var openJm by remember { mutableStateOf<Pair<java.io.File, ComicLocalInfo>?>(null) }
    var openJmChapter by remember { mutableStateOf<Pair<java.io.File, ComicLocalChapterInfo>?>(null) }
    var openCopy by remember { mutableStateOf<Pair<java.io.File, CopyLocalInfo>?>(null) }

    // A non-null value makes the matching confirmation dialog visible, and setting it back to null
    // dismisses it.
    var deleteJm by remember { mutableStateOf<Pair<java.io.File, ComicLocalInfo>?>(null) }
    var deleteCopy by remember { mutableStateOf<Pair<java.io.File, CopyLocalInfo>?>(null) }

    // Calls all three stores directly in the caller's thread and replaces every list. Any call
    // therefore brings all tabs up to date, whichever source changed.
    fun refreshAll() {
        jmItems = ComicDownloadStore.listDownloaded()
        copyComicItems = CopyComicDownloadStore.listDownloaded()
        copyNovelItems = CopyNovelDownloadStore.listDownloaded()
    }

    // Keyed on Unit, so this first load runs once when the screen enters composition rather than
    // on every recomposition.
    LaunchedEffect(Unit) { refreshAll() }

    // 下载进度 / 队列：用于实时刷新
    val jmProgress by ComicDownloadManager.progress.collectAsState()
    val copyComicProgress by CopyComicDownloadManager.progress.collectAsState()
    val copyNovelProgress by CopyNovelDownloadManager.progress.collectAsState()

    // Restarts whenever any of the three progress maps changes, and reloads if any task in any map
    // is Completed or Failed; maps holding only Running tasks cause no reload. If finished entries
    // stay in a map, every later change to the maps reloads again.
    LaunchedEffect(jmProgress, copyComicProgress, copyNovelProgress) {
        val jmDone = jmProgress.values.any { it.status == ComicDownloadStatus.Completed || it.status == ComicDownloadStatus.Failed }
        val copyDone =
            (copyComicProgress.values + copyNovelProgress.values).any {
                it.status == CopyDownloadStatus.Completed || it.status == CopyDownloadStatus.Failed
            }
        if (jmDone || copyDone) refreshAll()
    }

    // Pops the innermost layer first: chapter reader, then JM detail, then Copy detail, and only
    // then calls onBack. Leaving a detail reloads the lists so the grid reflects changes made
    // while it was open. Closing the chapter reader only returns to the detail, without a reload.
    BackHandler {
        when {
            openJmChapter != null -> openJmChapter = null
            openJm != null -> {
                openJm = null
                refreshAll()
            }
            openCopy != null -> {
                openCopy = null
                refreshAll()
            }
            else -> onBackClick()
        }
    }

    // Composed before the when, so the dialog appears over the grid, detail or reader alike.
    // Confirming deletes the work by workId and drops its image URLs from ComicImageDiskCache. It
    // also clears deleteJm, openJm and openJmChapter, so the view falls back to the tab grid
    // before the lists reload. Dismissing clears only deleteJm.
    deleteJm?.let { pair ->
        val (dir, item) = pair
        AlertDialog(
            onDismissRequest = { deleteJm = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        ComicDownloadManager.deleteDownloaded(item.workId)
                        ComicImageDiskCache.remove(context, item.imageUrls())
                        deleteJm = null
                        openJm = null
                        openJmChapter = null
                        refreshAll()
                    }
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteJm = null }) { Text("取消") } },
            title = { Text("删除漫画") },
            text = { Text("确定删除「${item.title}」？本地图片会一并清除。") },
        )
    }

    // The manager is chosen by kind: exactly "novel" goes to the novel manager, and any other kind
    // to the comic manager. Cached images are cleared by pathWord. openCopy is reset so the grid
    // shows after the reload.
    deleteCopy?.let { pair ->
        val (dir, item) = pair
        AlertDialog(
            onDismissRequest = { deleteCopy = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val pathWord = item.pathWord
                        if (item.kind == "novel") CopyNovelDownloadManager.deleteDownloaded(pathWord)
                        else CopyComicDownloadManager.deleteDownloaded(pathWord)
                        ComicImageDiskCache.clearDownloadedForPathWord(context, pathWord)
                        deleteCopy = null
                        openCopy = null
                        refreshAll()
                    }
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteCopy = null }) { Text("取消") } },
            title = { Text("删除下载") },
            text = { Text("确定删除「${item.title}」？本地文件会一并清除。") },
        )
    }

    when {
        // The reader needs both states because it takes the chapter list and work directory from
        // openJm. A chapter left set without its work is ignored, and the next branch applies.
        openJmChapter != null && openJm != null -> {
            // The states are delegated properties, which Kotlin cannot smart cast, so the non-null
            // assertions follow the null check above.
            val (dir1, item1) = openJm!!
            val (dir, chap) = openJmChapter!!
            // A blank chapter name falls back to the work title.
            val readerTitle = chap.name.ifBlank { item1.title }
            // Pages are listed from the chapter directory. Switching chapters resolves next.folder
            // under the work directory dir1 and replaces openJmChapter, so this branch recomposes
            // with the new pages.
            ComicLocalReaderScreen(
                title = readerTitle,
                images = ComicDownloadStore.listChapterPages(dir),
                onBackClick = { openJmChapter = null },
                modifier = modifier,
                allChaptersInWork = item1.chapters,
                currentChapterId = chap.id,
                onOpenOtherChapter = { next -> openJmChapter = File(dir1, next.folder) to next },
            )
        }

        openJm != null -> {
            val (dir, item) = openJm!!
            // Reading a chapter stores its folder resolved under the work directory. Delete from
            // the detail raises the same dialog as the grid's delete button.
            ComicLocalDetailScreen(
                workDir = dir,
                albumInfo = item,
                onBackClick = {
                    openJm = null
                    refreshAll()
                },
                onReadChapter = { chapter -> openJmChapter = File(dir, chapter.folder) to chapter },
                onDeleteDownloaded = { deleteJm = dir to item },
                modifier = modifier,
            )
        }

        openCopy != null -> {
            val (dir, item) = openCopy!!
            // onReadChapter builds the reader's chapter list from complete chapters only, sorted
            // by index. For example, chapters with index 3 (complete), 1 (complete) and 2
            // (incomplete) give [1, 3]. The tapped chapter is converted separately, so it is
            // passed even when not complete. kind "novel" routes to the novel reader and any other
            // kind to the comic reader.
            CopyLocalDetailScreen(
                workDir = dir,
                info = item,
                onBackClick = {
                    openCopy = null
                    refreshAll()
                },
                onDeleteDownloaded = { deleteCopy = dir to item },
                onReadChapter = { chapter ->
                    val ordered =
                        item.chapters
                            .asSequence()
                            .filter { it.complete }
                            .sortedBy { it.index }
                            .map { ch -> CopyMangaChapter(uuid = ch.uuid, name = ch.name, index = ch.index) }
                            .toList()
                    val ch = CopyMangaChapter(uuid = chapter.uuid, name = chapter.name, index = chapter.index)
                    val nav =
                        CopyNovelReaderNav(
                            pathWord = item.pathWord,
                            bookTitle = item.title,
                            chapter = ch,
                            chapters = ordered,
                        )
                    if (item.kind == "novel") {
                        onOpenCopyNovelReader(nav)
                    } else {
                        onOpenCopyComicReader(nav)
                    }
                },
                modifier = modifier,
            )
        }

        else -> {
            // getOrNull covers an index outside the enum by falling back to JmComic.
            val selected = AggregationDownloadTab.entries.getOrNull(tabIndex) ?: AggregationDownloadTab.JmComic
            Scaffold(
                modifier = modifier.fillMaxSize(),
                topBar = {
                    TopAppBar(
                        title = { Text("已下载") },
                        navigationIcon = { BackButtonContent(onBackClick = onBackClick) },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
                    )
                },
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
            ) { innerPadding ->
                Column(modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)) {
                    // AggregationDownloadTabs reports the tapped index into tabIndex, which drives
                    // both the highlighted tab and the selected list below.
                    ScrollableTabRow(
                        selectedTabIndex = tabIndex,
                        edgePadding = 12.dp,
                        tabs = { AggregationDownloadTabs(selectedIndex = tabIndex, onSelect = { tabIndex = it }) },
                    )

                    when (selected) {
                        AggregationDownloadTab.JmComic -> {
                            JmDownloadList(
                                items = jmItems,
                                progress = jmProgress,
                                onOpen = { openJm = it },
                                onDelete = { deleteJm = it },
                            )
                        }
                        AggregationDownloadTab.CopyComic -> {
                            // Both Copy tabs share CopyDownloadList. They differ only in source
                            // list, progress map, empty text and which manager cancels by
                            // pathWord.
                            CopyDownloadList(
                                items = copyComicItems,
                                progress = copyComicProgress,
                                emptyText = "暂无已下载漫画",
                                onOpen = { openCopy = it },
                                onDelete = { deleteCopy = it },
                                onCancelRunning = { pathWord -> CopyComicDownloadManager.cancel(pathWord) },
                            )
                        }
                        AggregationDownloadTab.CopyNovel -> {
                            CopyDownloadList(
                                items = copyNovelItems,
                                progress = copyNovelProgress,
                                emptyText = "暂无已下载小说",
                                onOpen = { openCopy = it },
                                onDelete = { deleteCopy = it },
                                onCancelRunning = { pathWord -> CopyNovelDownloadManager.cancel(pathWord) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Three fixed columns. The running section, the empty message and the section title each span all
 * three. With no local works but some running tasks, only the running section appears.
 */
@Composable
private fun JmDownloadList(
    items: List<Pair<java.io.File, ComicLocalInfo>>,
    progress: Map<Long, ComicDownloadProgress>,
    onOpen: (Pair<java.io.File, ComicLocalInfo>) -> Unit,
    onDelete: (Pair<java.io.File, ComicLocalInfo>) -> Unit,
) {
    // remember keyed on progress recomputes the Running tasks, ordered by title, only when a
    // progress map unequal to the previous one arrives.
    val running =
        androidx.compose.runtime.remember(progress) {
            progress.values.filter { it.status == ComicDownloadStatus.Running }.sortedBy { it.title }
        }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (running.isNotEmpty()) {
            // GridItemSpan(3) equals the column count so the item fills a whole row; it must
            // change together with GridCells.Fixed(3).
            item(key = "jm-progress", span = { GridItemSpan(3) }) {
                // JmActiveDownloadsItem is built from the running list and invoked inside this
                // grid item's scope.
                with(JmActiveDownloadsItem(running)) { invoke() }
            }
        }
        if (items.isEmpty() && running.isEmpty()) {
            item(key = "jm-empty", span = { GridItemSpan(3) }) {
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp)) {
                    Text("暂无已下载（前往下载列表添加任务）", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        } else if (items.isNotEmpty()) {
            item(key = "jm-title", span = { GridItemSpan(3) }) {
                Text("本地（可阅读）", style = MaterialTheme.typography.titleSmall)
            }
            // Keys must be unique within a lazy grid, so items may hold each workId at most once.
            // Keying by workId keeps each card's state with its work across reloads.
            items(count = items.size, key = { items[it].second.workId }) { idx ->
                val (dir, item1) = items[idx]
                // Card's onClick opens the detail, while the delete button inside takes its own
                // click.
                Card(onClick = { onOpen(dir to item1) }, modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                    ) {
                        // aspectRatio 0.75 is width over height, so a cover 90dp wide is 120dp
                        // tall.
                        AsyncImage(
                            model = item1.coverFile(),
                            contentDescription = item1.title,
                            contentScale = ContentScale.Crop,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(0.75f)
                                    .padding(4.dp),
                        )
                        Text(
                            item1.title,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )
                        TextButton(
                            onClick = { onDelete(dir to item1) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("删除", maxLines = 1) }
                    }
                }
            }
        }
    }
}

/**
 * Unlike the JM list, running tasks sit in a plain Column above the grid, so they stay put while
 * the grid scrolls, and each has a cancel button. The empty hint replaces the grid only when there
 * are neither local items nor running tasks.
 */
@Composable
private fun CopyDownloadList(
    items: List<Pair<java.io.File, CopyLocalInfo>>,
    progress: Map<String, CopyDownloadProgress>,
    emptyText: String,
    onOpen: (Pair<java.io.File, CopyLocalInfo>) -> Unit,
    onDelete: (Pair<java.io.File, CopyLocalInfo>) -> Unit,
    onCancelRunning: (pathWord: String) -> Unit,
) {
    val running =
        androidx.compose.runtime.remember(progress) {
            progress.values.filter { it.status == CopyDownloadStatus.Running }.sortedBy { it.title }
        }
    Column(modifier = Modifier.fillMaxSize()) {
        if (running.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                running.forEach { p ->
                    Text("${p.title} · ${p.message}", style = MaterialTheme.typography.labelMedium)
                    // percent becomes a fraction with a floor of 1, so a task at 0 still draws a
                    // sliver: 0 and 1 both give 0.01, and 45 gives 0.45.
                    LinearProgressIndicator(progress = { (p.percent.coerceAtLeast(1).toFloat() / 100f) }, modifier = Modifier.fillMaxWidth())
                    // Passes this task's pathWord to the tab's manager through onCancelRunning.
                    TextButton(onClick = { onCancelRunning(p.pathWord) }) { Text("取消") }
                }
            }
        }

        if (items.isEmpty() && running.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                EmptyDownloadHint(emptyText, hint = null)
            }
        } else {
            // Adaptive fits as many columns of at least 120dp as the width allows, and never fewer
            // than one.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 120.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by pathWord, so each pathWord may appear once in this list. Comic and
                // novel lists are separate grids, so one pathWord may appear in both.
                items(count = items.size, key = { items[it].second.pathWord }) { idx ->
                    val (dir, item) = items[idx]
                    // Clicks come from a clickable modifier rather than Card's onClick; the inner
                    // delete button still takes its own click.
                    Card(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable { onOpen(dir to item) },
                    ) {
                        Column(modifier = Modifier.padding(8.dp)) {
                            val cover = item.coverFile()
                            AsyncImage(
                                model = cover,
                                contentDescription = item.title,
                                contentScale = ContentScale.Crop,
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(3f / 4f)
                                        .padding(4.dp),
                            )
                            Text(
                                item.title,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.padding(horizontal = 4.dp),
                            )
                            TextButton(
                                onClick = { onDelete(dir to item) },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("删除", maxLines = 1) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacks an icon, a title and an optional secondary line, centred horizontally with fixed padding.
 * The caller's Box centres it vertically.
 */
@Composable
private fun EmptyDownloadHint(
    title: String,
    hint: String?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.Download,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.titleSmall)
        // The secondary hint line is shown only when it has visible text
        if (!hint.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                hint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
