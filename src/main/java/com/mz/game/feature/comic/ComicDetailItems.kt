package com.mz.game.feature.comic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.ComicChapterDto
import com.mz.game.data.remote.dto.ComicWorkDetailDto

/** 详情页：整部下载进行中，显示当前进度文字与进度条。 */
@Composable
internal fun DownloadRunningItem(progress: ComicDownloadProgress) {
    DetailCard {
        Text(progress.message.ifBlank { "正在下载…" }, style = MaterialTheme.typography.bodySmall)
        // Never below 1%, so a started download shows a visible bar.
        LinearProgressIndicator(
            progress = { maxOf(progress.percent, 1) / 100f },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** 详情页：本地已有完整副本；有入口时可打开「已下载」。 */
@Composable
internal fun DownloadDoneItem(onOpenDownloads: (() -> Unit)?) {
    DetailCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "已下载，可离线阅读",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
            if (onOpenDownloads != null) {
                TextButton(onClick = onOpenDownloads) { Text("查看已下载") }
            }
        }
    }
}

/** 详情页：上次下载失败的原因。 */
@Composable
internal fun DownloadFailedItem(progress: ComicDownloadProgress) {
    DetailCard {
        Text(
            "下载失败：${progress.message}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/** 详情页：作品简介。 */
@Composable
internal fun ComicDescriptionItem(w: ComicWorkDetailDto) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("简介", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Text(
            w.description,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** 详情页：章节列表标题。 */
@Composable
internal fun ComicChapterListHeader() {
    Text("章节", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
}

/** 详情页：一个章节，点击开始阅读。 */
@Composable
internal fun ComicChapterItem(
    chapter: ComicChapterDto,
    w: ComicWorkDetailDto,
    onChapterClick: (ComicChapterDto, ComicWorkDetailDto) -> Unit,
) {
    Surface(
        onClick = { onChapterClick(chapter, w) },
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            chapter.displayName(),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun DetailCard(content: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { content() }
    }
}
