/*
 * Chooses the download button's icon: a small determinate progress ring while a download runs,
 * otherwise a download icon whose tint shows whether the work is fully stored locally.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun DownloadIcon(
    downloadProgress: CopyDownloadProgress?,
    localCompleteState: MutableState<Boolean>,
) {
    // A null downloadProgress compares unequal to Running and takes the icon branch. In the ring
    // branch, percent is floored at 1 before dividing by 100, so 0 shows as 0.01 (a visible
    // sliver) and 45 shows as 0.45.
    if (downloadProgress?.status == CopyDownloadStatus.Running) {
        // 圆形进度条
        CircularProgressIndicator(
            progress = {
                downloadProgress.percent.coerceAtLeast(1) / 100f
            },
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = "下载",
            tint = if (localCompleteState.value) {
                // A primary tint marks a complete local copy; onSurface means the work is not
                // fully downloaded.
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
        )
    }
}
