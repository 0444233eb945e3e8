/*
 * Draws a single grid item that lists active downloads under a heading, each as a progress card
 * whose cancel action stops that download's work through the download manager.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.feature.comic.ComicDownloadManager
import com.mz.game.feature.comic.ComicDownloadProgress
import com.mz.game.feature.comic.ComicDownloadProgressCard

internal class JmActiveDownloadsItem(
    private val activeDownloads: List<ComicDownloadProgress>,
) {
    @Composable
    fun LazyGridItemScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "正在下载",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // A plain forEach inside a Column, so every card is composed at once rather than
            // lazily, and an empty list leaves only the heading.
            activeDownloads.forEach { progress ->
                val cancel = remember(progress) { { ComicDownloadManager.cancel(progress.workId) } }
                ComicDownloadProgressCard(
                    p = progress,
                    onCancel = cancel,
                )
            }
        }
    }
}
