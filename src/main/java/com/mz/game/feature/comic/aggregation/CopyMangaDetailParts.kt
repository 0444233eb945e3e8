package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail

/** 顶栏里的文字按钮（返回 / 收藏 / 下载）。 */
@Composable
internal fun AppTopBarActionButton(
    text: String,
    onClick: () -> Unit,
    shape: Shape,
    backgroundColor: Color,
    contentColor: Color,
) {
    Surface(onClick = onClick, shape = shape, color = backgroundColor, contentColor = contentColor) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** 加载中显示 [loadingPlaceholder]，失败显示错误文字，否则显示 [content]。 */
@Composable
internal fun PageLoadingStateContent(
    modifier: Modifier,
    isLoading: Boolean,
    errorMessage: String?,
    loadingPlaceholder: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier) {
        when {
            isLoading -> loadingPlaceholder()
            errorMessage != null -> Text(
                text = errorMessage,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color = MaterialTheme.colorScheme.error,
            )
            else -> content()
        }
    }
}

@Composable
internal fun CopyMangaDetailPlaceholderContent(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * 漫画详情正文：封面信息、开始阅读、下载状态、简介与章节列表。
 * [localComic] 是本地下载信息（调用方目前总是传 null），下载是否完成看 [isLocalComplete]。
 */
@Composable
internal fun CopyMangaDetailContent(
    detail: CopyMangaWorkDetail,
    localComic: CopyLocalInfo?,
    isLocalComplete: Boolean,
    downloadStatus: CopyDownloadStatus?,
    onContinueReading: () -> Unit,
    onChapterClick: (CopyMangaChapter) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "header") { CopyMangaDetailItem(detail)(this) }
        item(key = "actions") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = onContinueReading, enabled = detail.chapters.isNotEmpty()) { Text("开始阅读") }
                Text(
                    text = when {
                        downloadStatus == CopyDownloadStatus.Running -> "下载中…"
                        isLocalComplete -> "已下载，可离线阅读"
                        else -> ""
                    },
                    modifier = Modifier.padding(start = 12.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (detail.brief.isNotBlank()) {
            item(key = "brief") { Text(detail.brief, style = MaterialTheme.typography.bodyMedium) }
        }
        item(key = "chapters-header") {
            Text("章节（${detail.chapters.size}）", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        }
        items(detail.chapters, key = { it.uuid }) { chapter ->
            Surface(
                onClick = { onChapterClick(chapter) },
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(chapter.name, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
