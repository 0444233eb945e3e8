/*
 * Shows the locally downloaded comics and novels and lets the user open, read or delete them.
 * `CopyDownloadedScreen` keeps two lists of (work directory, `CopyLocalInfo`) pairs, one per kind,
 * and reloads them from the two download stores on entry. It reloads them again whenever the two
 * download managers report a finished or failed download. Tapping a grid card
 * (`CopyDownloadedGridItem`) stores that pair as the selection, and `CopyLocalDetailScreen` then
 * replaces the whole list view until back is pressed. Deleting, from either view, goes through one
 * confirmation dialog that removes the library entry and the work directory, then reloads both
 * lists.
 */
package com.mz.game.feature.comic.aggregation

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import java.io.File

/**
 * Top-level downloads screen; all its state lives in `remember`, so it starts again from the first
 * tab with nothing selected each time it enters composition.
 */
@Composable
fun CopyDownloadedScreen(
    onBackClick: () -> Unit,
    onOpenComicReader: (CopyNovelReaderNav) -> Unit,
    onOpenNovelReader: (CopyNovelReaderNav) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used only by the delete confirmation, for `CopyLocalLibraryStore.remove`.
    val context = LocalContext.current
    // Tab 0 selects the comic list and comic progress; any other index selects the novel ones.
    var tabIndex by remember { mutableIntStateOf(0) }
    // Each list is replaced as a whole by `refresh()`, never edited in place.
    var comicItems by remember { mutableStateOf<List<Pair<java.io.File, CopyLocalInfo>>>(emptyList()) }
    var novelItems by remember { mutableStateOf<List<Pair<java.io.File, CopyLocalInfo>>>(emptyList()) }
    // While non-null, the detail screen is shown in place of the grid.
    var selected by remember { mutableStateOf<Pair<java.io.File, CopyLocalInfo>?>(null) }
    // Set from either the grid or the detail screen; a non-null value shows the delete dialog.
    var pendingDelete by remember { mutableStateOf<Pair<java.io.File, CopyLocalInfo>?>(null) }

    // Reassigns both lists from the stores, so anything reading them recomposes with the current
    // state on disk.
    fun refresh() {
        comicItems = CopyComicDownloadStore.listDownloaded()
        novelItems = CopyNovelDownloadStore.listDownloaded()
    }

    // Keyed on `Unit`, so the first load runs once each time the screen enters composition.
    LaunchedEffect(Unit) { refresh() }

    val comicProgress by CopyComicDownloadManager.progress.collectAsState()
    val novelProgress by CopyNovelDownloadManager.progress.collectAsState()
    // Restarts on every change to either progress map. It reloads whenever any entry, in either
    // kind, is `Completed` or `Failed`. A completed entry that stays in its map makes every later
    // progress update reload the lists too.
    LaunchedEffect(comicProgress, novelProgress) {
        if ((comicProgress.values + novelProgress.values).any {
                it.status == CopyDownloadStatus.Completed ||
                    it.status == CopyDownloadStatus.Failed
            }
        ) {
            refresh()
        }
    }

    // 返回键拦截已启用
    BackHandler(enabled = true) {
        // Back first closes the detail view and reloads, so a deletion or a finished download is
        // reflected. Only from the grid does back leave the screen.
        if (selected != null) {
            selected = null
            refresh()
        } else {
            onBackClick()
        }
    }

    // The order is: remove the library entry by kind and `pathWord`, delete the directory, then
    // clear both the dialog and the selection. Clearing the selection stops the detail view from
    // showing a work that no longer exists.
    pendingDelete?.let { (dir, info) ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        CopyLocalLibraryStore.remove(context, info.kind, info.pathWord)
                        CopyLocalDownloadStore.deleteWorkDir(dir)
                        pendingDelete = null
                        selected = null
                        refresh()
                    },
                ) {
                    // Error colour marks the destructive action.
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("取消") }
            },
            title = { Text("删除下载") },
            text = { Text("确定删除「${info.title}」？本地文件会一并清除。") },
        )
    }

    // The early return below ends composition here, so the scaffold, tabs and grid are not
    // composed while a work is selected.
    selected?.let { (dir, info) ->
        CopyLocalDetailScreen(
            workDir = dir,
            info = info,
            onBackClick = {
                selected = null
                refresh()
            },
            onDeleteClick = { pendingDelete = dir to info },
            onChapterClick = { chapter ->
                val nav = CopyNovelReaderNav(
                    pathWord = info.pathWord,
                    title = info.title,
                    chapter = CopyMangaChapter(chapter.uuid, chapter.name, chapter.index),
                    chapters = info.chapters
                        .filter { it.complete }
                        .sortedBy { it.index }
                        .map { CopyMangaChapter(it.uuid, it.name, it.index) },
                )
                if (info.kind == "novel") {
                    // Only kind "novel" goes to the novel reader. Any other kind goes to the comic
                    // reader. The reader receives only complete chapters sorted by index. For
                    // example, chapters with indexes 2, 0 and 1, where 1 is incomplete, become the
                    // list [0, 2].
                    onOpenNovelReader(nav)
                } else {
                    onOpenComicReader(nav)
                }
            },
            modifier = modifier,
        )
        // Returning from a composable skips the rest of this composition pass; the grid comes back
        // once `selected` is cleared.
        return
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("下载管理") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
        ) {
            // Tapping a tab only changes `tabIndex`; which lists and progress map are used is
            // decided below from that index.
            ScrollableTabRow(
                selectedTabIndex = tabIndex,
                edgePadding = 12.dp,
            ) {
                CopySourceTabs.forEachIndexed { index, tab ->
                    Tab(
                        selected = tabIndex == index,
                        onClick = { tabIndex = index },
                        text = { Text(tab) },
                    )
                }
            }

            // Recomputed only when the tab or either progress map changes. It keeps just the
            // `Running` entries of the current kind, sorted by title so the order stays stable
            // between updates.
            val tabStatuses = remember(tabIndex, comicProgress, novelProgress) {
                val progress = if (tabIndex == 0) comicProgress else novelProgress
                progress.entries
                    .filter { it.value.status == CopyDownloadStatus.Running }
                    .map { it.value }
                    .sortedBy { it.title }
            }
            // Chooses the grid data for the current tab, matching the choice of progress map
            // above.
            val currentItems = if (tabIndex == 0) comicItems else novelItems
            // The progress block sits above the grid and appears only while this tab has a running
            // download.
            if (tabStatuses.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    tabStatuses.forEach { status ->
                        Text(
                            text = "${status.title} · ${status.message}",
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // `percent` is read as 0–100 and divided by 100. Values below 1 are raised
                        // to 1, so 0 draws as 0.01 and the bar is never empty; 45 draws as 0.45.
                        LinearProgressIndicator(
                            progress = { status.percent.coerceAtLeast(1) / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            // The placeholder appears only when the tab has neither items nor running downloads. A
            // first download with no saved items yet shows its progress above an empty grid.
            if (currentItems.isEmpty() && tabStatuses.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Outlined.Download,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = if (tabIndex == 0) "暂无已下载漫画" else "暂无已下载小说",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            } else {
                // Adaptive columns fit as many columns of at least 120dp as the width allows. At
                // 328dp of usable width with 10dp spacing, (328 + 10) / (120 + 10) gives 2
                // columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 120.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Items are keyed by `pathWord`, so each `pathWord` must be unique within a
                    // tab's list; Compose rejects duplicate keys in a lazy grid.
                    items(currentItems.size, key = { currentItems[it].second.pathWord }) { index ->
                        val (dir, info) = currentItems[index]
                        // Both callbacks capture the same pair. A tap opens the detail view and
                        // the icon opens the delete dialog.
                        CopyDownloadedGridItem(
                            workDir = dir,
                            info = info,
                            onClick = { selected = dir to info },
                            onDeleteClick = { pendingDelete = dir to info },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One grid card: the cover image, or a text placeholder, with the title and chapter progress
 * below. The delete icon appears only when `onDeleteClick` is given.
 */
@Composable
fun CopyDownloadedGridItem(
    workDir: java.io.File,
    info: CopyLocalInfo,
    onClick: () -> Unit,
    onDeleteClick: (() -> Unit)? = null,
) {
    val coverFile = CopyLocalPaths.coverFile(workDir)
    // Keyed on path and modification time, so a rewritten cover is decoded again. For a missing
    // file `lastModified()` is 0 and `exists()` is false. A null result from `decodeFile` or an
    // exception both leave `null`, which shows the text placeholder.
    val coverBitmap = remember(coverFile.absolutePath, coverFile.lastModified()) {
        if (coverFile.exists()) {
            runCatching { BitmapFactory.decodeFile(coverFile.absolutePath)?.asImageBitmap() }
                .getOrNull()
        } else {
            null
        }
    }
    // Total counts every chapter in the info; done counts only those flagged `complete`.
    val chapterTotal = info.chapters.size
    val chapterDone = info.chapters.count { it.complete }
    val shape = RoundedCornerShape(12.dp)
    Surface(
        onClick = onClick,
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Column {
            // An aspect ratio of 0.72 (width / height) makes the cover taller than wide; a
            // 120dp-wide card gets a cover about 167dp tall.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.72f)
                    .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                if (coverBitmap != null) {
                    Image(
                        bitmap = coverBitmap,
                        contentDescription = info.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        text = "无封面",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The default null hides the delete button, so the card can be used without a
                // delete action.
                if (onDeleteClick != null) {
                    IconButton(
                        onClick = onDeleteClick,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(2.dp)
                            .size(32.dp),
                    ) {
                        Icon(
                            Icons.Filled.Delete,
                            contentDescription = "删除",
                            tint = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                Text(
                    text = info.title,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The text depends on the work's own `complete` flag, not on the counts. A
                // complete work shows only the total; otherwise it shows done/total, for example
                // "进度 3/10".
                Text(
                    text = if (info.complete) {
                        "已完成 · $chapterTotal"
                    } else {
                        "进度 $chapterDone/$chapterTotal"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Chapter list for one downloaded work. It holds no state and reports back, delete and chapter
 * taps through its callbacks.
 */
@Composable
fun CopyLocalDetailScreen(
    workDir: java.io.File,
    info: CopyLocalInfo,
    onBackClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onChapterClick: (CopyLocalChapterInfo) -> Unit,
    modifier: Modifier = Modifier,
) {
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = info.title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // An empty author list joins to "", which is blank, so the subtitle falls
                        // back to the kind label.
                        Text(
                            text = info.authors.joinToString(" / ").ifBlank {
                                CopyLocalLibraryStore.kindLabel(info.kind)
                            },
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    IconButton(onClick = onDeleteClick) {
                        Icon(
                            Icons.Filled.Delete,
                            contentDescription = "删除下载",
                            tint = MaterialTheme.colorScheme.error,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
    ) { paddingValues ->
        val chapters = info.chapters.sortedBy { it.index }
        // The list uses `chapters`, sorted by index; the header counts read the unsorted
        // `info.chapters`, which gives the same totals.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(bottom = 8.dp),
                ) {
                    // Weight 1 lets the summary column take all the width the row has left.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = info.authors.joinToString(" / ").ifBlank { "未知作者" },
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The first number counts every chapter; the second counts only those
                        // flagged `complete`.
                        Text(
                            text = "共 ${info.chapters.size} 章 · ${
                                info.chapters.count { it.complete }
                            } 已完成",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = CopyLocalLibraryStore.kindLabel(info.kind),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
            // Keyed by chapter `uuid`, which therefore must be unique within the work.
            items(chapters.size, key = { chapters[it].uuid }) { idx ->
                val chapter = chapters[idx]
                // Incomplete chapters are disabled. This matches the reader's chapter list, which
                // is built from complete chapters only.
                Surface(
                    onClick = { onChapterClick(chapter) },
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surface,
                    enabled = chapter.complete,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // Chapter indexes start at 0, so index 0 is shown as #1.
                        Text(
                            text = "#${chapter.index + 1} ${chapter.name}",
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Complete chapters show how many page files they have; incomplete ones
                        // are shown in the error colour.
                        Text(
                            text = if (chapter.complete) {
                                "已下载 · ${chapter.pageFiles.size} 页 · 点击阅读"
                            } else {
                                "未完成（重新下载可补全）"
                            },
                            style = MaterialTheme.typography.labelMedium,
                            color = if (chapter.complete) {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            } else {
                                MaterialTheme.colorScheme.error
                            },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
