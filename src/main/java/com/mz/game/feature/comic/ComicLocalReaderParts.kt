package com.mz.game.feature.comic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.data.remote.comic.ComicImageLoader
import java.io.File

/** 本地阅读的一页：直接读取已下载的页图文件（GIF 按动图显示）。 */
@Composable
internal fun ComicLocalPageImage(pageFile: File, pageNumber: Int) {
    AsyncImage(
        model = pageFile,
        contentDescription = "第 $pageNumber 页",
        imageLoader = ComicImageLoader.get(),
        modifier = Modifier.fillMaxWidth(),
        contentScale = ContentScale.FillWidth,
    )
}

/** 返回箭头图标。 */
@Composable
internal fun ArrowBack() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

/** 本地章节行的内容：章节名与已下载页数。 */
internal fun chapterContent(
    chapter: ComicLocalChapterInfo,
    pageCount: Int,
): @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            chapter.displayName(),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            if (pageCount > 0) "$pageCount 页" else "未下载",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** 一个进行中的下载：标题、进度文字、进度条与取消。 */
@Composable
fun ComicDownloadProgressCard(
    p: ComicDownloadProgress,
    onCancel: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("${p.title} · ${p.message}", style = MaterialTheme.typography.labelMedium, maxLines = 2)
            LinearProgressIndicator(
                progress = { maxOf(p.percent, 1) / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(onClick = onCancel) { Text("取消") }
        }
    }
}
