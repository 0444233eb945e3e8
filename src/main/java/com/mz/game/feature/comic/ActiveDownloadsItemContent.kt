/*
 * Renders one grid item: a heading, then a progress card for each active comic download in the
 * list given at construction. Each card's cancel callback passes that download's workId to
 * ComicDownloadManager.cancel. The scope parameter is not read.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * With an empty list, the heading still renders but no cards follow it.
 */
internal class ActiveDownloadsItemContent(
    private val activeDownloads: List<ComicDownloadProgress>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier,
            content = {
                val downloads = activeDownloads
                Text(
                    text = "正在下载",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                downloads.forEach { progress ->
                    val onCancel: () -> Unit = remember(
                        progress,
                    ) {
                        { ComicDownloadManager.cancel(progress.workId) }
                    }
                    // The cancel lambda is remembered keyed on its progress entry, so a new lambda
                    // is built only when that entry changes.
                    ComicDownloadProgressCard(
                        progress,
                        onCancel,
                    )
                }
            },
        )
    }
}
