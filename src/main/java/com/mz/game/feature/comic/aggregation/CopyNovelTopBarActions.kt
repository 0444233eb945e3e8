/*
 * Draws the trailing actions of the novel detail top bar: a favorite toggle and a download button,
 * each shown only once the detail state holds a loaded work. Tapping the favorite button launches
 * a repository toggle in the caller's coroutine scope and passes along the flag the icon is
 * currently showing. The download button takes its tap behaviour and its look from the download
 * progress and the local-complete flag, with a running download taking priority.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.copymanga.CopyNovelWorkDetail
import com.mz.game.data.repository.CopyMangaFavoriteRepository
import com.mz.game.data.repository.CopyMangaRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.CopyNovelTopBarActions(
    detailState: MutableState<CopyNovelWorkDetail?>,
    favoriteRepository: CopyMangaFavoriteRepository?,
    isFavoriteState: State<Boolean>,
    scope: CoroutineScope,
    downloadProgress: CopyDownloadProgress?,
    localCompleteState: MutableState<Boolean>,
    onOpenDownloads: (() -> Unit)?,
    context: Context,
    repository: CopyMangaRepository,
    manageStorageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // The bookmark button needs both a loaded work and a favorite repository, so when the
    // repository is null it is left out entirely.
    if (detailState.value != null && favoriteRepository != null) {
        IconButton(
            onClick = {
                detailState.value?.let { d ->
                    scope.launch {
                        // The work is read again from detailState at tap time, not captured during
                        // composition, and the current favorite flag goes to the repository with
                        // it.
                        favoriteRepository.toggleNovelFavorite(d, isFavoriteState.value)
                    }
                }
            },
        ) {
            // A favorite shows a filled bookmark in the primary colour; a non-favorite shows an
            // outlined bookmark in onSurface.
            Icon(
                imageVector = if (isFavoriteState.value) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                contentDescription = "收藏",
                tint = if (isFavoriteState.value) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            )
        }
    }

    if (detailState.value != null) {
        IconButton(
            onClick = {
                val d = detailState.value ?: return@IconButton
                when {
                    // The branch order matters. A running download is cancelled even if the work
                    // is also marked complete. The local-complete flag is checked only when
                    // nothing is running, and a new download starts only when neither case holds.
                    downloadProgress?.status == CopyDownloadStatus.Running ->
                        CopyNovelDownloadManager.cancel(d.pathWord)
                    localCompleteState.value -> {
                        // If no onOpenDownloads callback is given, a short toast tells the user
                        // the work is already downloaded.
                        if (onOpenDownloads != null) {
                            onOpenDownloads()
                        } else {
                            Toast
                                .makeText(context, "已下载，可在「已下载」中离线阅读", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                    else -> startDownload(context, repository, manageStorageLauncher, d)
                }
            },
        ) {
            // While a download is running, the icon is replaced by a small determinate spinner.
            // This relies on the same status check as the tap handler, so the look and the action
            // stay in step.
            if (downloadProgress?.status == CopyDownloadStatus.Running) {
                // The percent is raised to at least 1 so an empty ring never appears. For example,
                // 0 becomes 1/100 = 0.01, while 45 gives 0.45.
                CircularProgressIndicator(
                    progress = { (downloadProgress.percent.coerceAtLeast(1)) / 100f },
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                // The primary tint marks a work that is already fully stored on the device.
                Icon(
                    Icons.Filled.Download,
                    contentDescription = "下载",
                    tint = if (localCompleteState.value) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
            }
        }
    }
}
