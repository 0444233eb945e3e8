/*
 * Renders the download and favorite buttons for a comic detail top bar, and both appear only once
 * the shared work state is non-null. A download tap does one of three things, depending on current
 * state. It cancels a running download through ComicDownloadManager. When localComplete is set, it
 * opens the downloads or shows a toast. Otherwise it passes the work and both launchers to
 * startDownload. While a download runs, the download icon becomes a small progress ring. The
 * favorite button appears only when a favorite repository is supplied, and it launches
 * toggleFavorite on the given scope.
 */
package com.mz.game.feature.comic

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.dto.ComicWorkDetailDto
import com.mz.game.data.repository.ComicFavoriteRepository
import com.mz.game.data.repository.ComicRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * downloadProgress is a plain value fixed at construction, so showing new progress needs a new
 * instance, while work, localComplete and isFavorite are State reads taken at use time.
 */
class ComicDetailTopBarActions(
    private val downloadProgress: ComicDownloadProgress?,
    private val onOpenDownloads: (() -> Unit)?,
    private val context: Context,
    private val repository: ComicRepository,
    private val manageStorageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val favoriteRepository: ComicFavoriteRepository?,
    private val scope: CoroutineScope,
    private val isFavorite: State<Boolean>,
    private val work: MutableState<ComicWorkDetailDto?>,
    private val localComplete: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (work.value != null) {
            // Cancels a running download, opens the downloads when already complete, otherwise starts one.
            val onDownloadClick: () -> Unit = remember(downloadProgress, onOpenDownloads, context, repository, manageStorageLauncher, permissionLauncher) {
                fun(): Unit {
                    // The lambda is remembered without work or localComplete as keys, so it
                    // re-reads both at click time, and a null work makes the tap do nothing.
                    val w = work.value ?: return
                    // Running is checked first, so a tap during a download always cancels it, even
                    // if localComplete is set.
                    if (downloadProgress?.status == ComicDownloadStatus.Running) {
                        ComicDownloadManager.cancel(w.id)
                    } else if (localComplete.value) {
                        if (onOpenDownloads != null) {
                            onOpenDownloads.invoke()
                        } else {
                            Toast.makeText(context, "已下载，可在漫画页「已下载」中预览", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        startDownload(context, repository, manageStorageLauncher, permissionLauncher, w)
                    }
                }
            }
            IconButton(onClick = onDownloadClick) {
                val progress = downloadProgress
                if (progress?.status == ComicDownloadStatus.Running) {
                    val progress_1: () -> Float = remember(progress) {
                        fun(): Float {
                            // The percent is clamped to at least 1 so the ring shows from the
                            // start, so percent 0 gives 0.01 and percent 45 gives 0.45.
                            return maxOf(progress.percent, 1) / 100f
                        }
                    }
                    CircularProgressIndicator(
                        progress = progress_1,
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    // A primary tint marks a finished local copy, which tells the user that a tap
                    // opens the downloads instead of starting a new download.
                    Icon(Icons.Filled.Download, contentDescription = "下载", tint = if (localComplete.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                }
            }
        }
        if (work.value != null && favoriteRepository != null) {
            // isFavorite is read inside the launched coroutine, so the toggle receives its value
            // when the coroutine runs, not when the lambda was remembered.
            val onFavoriteClick: () -> Unit = remember(scope, favoriteRepository, isFavorite) {
                fun(): Unit {
                    val w = work.value ?: return
                    scope.launch {
                        favoriteRepository.toggleFavorite(w, isFavorite.value)
                    }
                }
            }
            IconButton(onClick = onFavoriteClick) {
                // A filled bookmark with primary tint marks a favorite, and an outlined one with
                // onSurface tint marks a work that is not a favorite.
                Icon(if (isFavorite.value) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder, contentDescription = "收藏", tint = if (isFavorite.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}
