package com.mz.game.feature.comic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 离线阅读一个已下载章节：页图来自本地文件；读到末尾且有下一章时自动打开下一章（只触发一次）。
 */
@Composable
fun ComicLocalReaderScreen(
    title: String,
    images: List<File>,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    allChaptersInWork: List<ComicLocalChapterInfo> = emptyList(),
    currentChapterId: Long = 0L,
    onOpenOtherChapter: ((ComicLocalChapterInfo) -> Unit)? = null,
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val nextChapter = remember(allChaptersInWork, currentChapterId) {
        findNextLocalChapter(allChaptersInWork, currentChapterId)
    }
    val currentPage = remember(images) {
        derivedStateOf {
            if (images.isEmpty()) 0 else (listState.firstVisibleItemIndex + 1).coerceIn(1, images.size)
        }
    }

    // A new page list starts from its first page.
    LaunchedEffect(images) {
        if (images.isNotEmpty()) listState.scrollToItem(0)
    }

    LaunchedEffect(images, nextChapter) {
        val next = nextChapter ?: return@LaunchedEffect
        val open = onOpenOtherChapter ?: return@LaunchedEffect
        if (images.isEmpty()) return@LaunchedEffect
        // True while the last page is scrolled fully into view (48 px slack).
        val reachedEnd = snapshotFlow {
            val layoutInfo = listState.layoutInfo
            val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return@snapshotFlow false
            last.index >= images.lastIndex &&
                last.offset + last.size <= layoutInfo.viewportEndOffset + 48
        }.distinctUntilChanged()
        ComicLocalTriggerFlow(reachedEnd).collect(ComicLocalAutoAdvance(Ref.BooleanRef(), open, next))
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = ComicLocalReaderTitle(title),
                navigationIcon = ComicLocalReaderBackButton(onBackClick),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black.copy(alpha = 0.85f),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = Color.Black,
    ) { innerPadding ->
        ComicLocalReaderScreenContent(
            pageFiles = images,
            listState = listState,
            nextChapter = nextChapter,
            onNextChapter = onOpenOtherChapter,
            scope = scope,
            currentPage = currentPage,
        )(innerPadding)
    }
}

/**
 * 一部已下载作品：封面、作者与本地章节列表；章节未下载到页图时不可点。顶栏可删除整部下载。
 */
@Composable
fun ComicLocalDetailScreen(
    workDir: File,
    albumInfo: ComicLocalInfo,
    onBackClick: () -> Unit,
    onReadChapter: (ComicLocalChapterInfo) -> Unit,
    onDeleteDownloaded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val chapters = remember(albumInfo) { albumInfo.chapters.sortedBy { it.sort } }
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(albumInfo.title, maxLines = 1) },
                navigationIcon = { IconButton(onClick = onBackClick) { ArrowBack() } },
                actions = {
                    IconButton(onClick = onDeleteDownloaded) {
                        Icon(Icons.Outlined.Delete, contentDescription = "删除下载")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "header") {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    AsyncImage(
                        model = albumInfo.coverFile(),
                        contentDescription = albumInfo.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(width = 72.dp, height = 96.dp)
                            .clip(RoundedCornerShape(8.dp)),
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(albumInfo.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        if (albumInfo.author.isNotBlank()) {
                            Text(albumInfo.author, style = MaterialTheme.typography.bodySmall)
                        }
                        Text(
                            "${chapters.size} 章" + if (albumInfo.complete) " · 已完整下载" else "",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }
            items(
                count = chapters.size,
                key = { index -> chapters[index].id },
                itemContent = ComicLocalChapterItem(chapters, workDir, onReadChapter),
            )
        }
    }
}
