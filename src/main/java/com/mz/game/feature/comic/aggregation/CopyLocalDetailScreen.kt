package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * 已下载的拷贝漫画 / 小说：本机章节（卷）列表，点可读的章节打开阅读器，顶栏可删除整部下载。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CopyLocalDetailScreen(
    workDir: File,
    info: CopyLocalInfo,
    onBackClick: () -> Unit,
    onDeleteDownloaded: () -> Unit,
    onReadChapter: (CopyLocalChapterInfo) -> Unit,
    modifier: Modifier = Modifier,
) {
    val chapters = remember(info) { info.chapters.sortedWith(ChapterIndexComparator()) }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { CopyLocalDetailTitle(info) },
                navigationIcon = { CopyLocalDetailBackButton(onBackClick) },
                actions = { CopyLocalDetailDeleteButton(onDeleteDownloaded) },
            )
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "local-title") { CopyLocalChapterTitle(info) }
            items(
                count = chapters.size,
                key = { index -> chapters[index].uuid },
                contentType = CopyLocalChapterContentType({ "chapter" }, chapters),
            ) { index ->
                CopyChapterItem(chapters, index, info, workDir, onReadChapter)
            }
        }
    }
}
