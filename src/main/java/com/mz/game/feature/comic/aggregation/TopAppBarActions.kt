/*
 * Builds the trailing top-bar actions for a work detail screen: a favorite toggle and a download
 * button, both shown only while detailState holds a detail. The favorite click launches the
 * repository toggle in the caller's scope. The download click picks cancel, open or start based on
 * the running progress and the local-complete flag. Both icons read the same states as the click
 * handlers.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail
import com.mz.game.data.repository.CopyMangaFavoriteRepository
import com.mz.game.data.repository.CopyMangaRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.TopAppBarActions(
    favoriteRepository: CopyMangaFavoriteRepository?,
    scope: CoroutineScope,
    isFavoriteState: State<Boolean>,
    downloadProgress: CopyDownloadProgress?,
    onOpenDownloads: (() -> Unit)?,
    context: Context,
    repository: CopyMangaRepository,
    manageStorageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    detailState: MutableState<CopyMangaWorkDetail?>,
    localCompleteState: MutableState<Boolean>,
) {
    // The favorite button also needs a repository; when favoriteRepository is null, it is left
    // out.
    if (detailState.value != null && favoriteRepository != null) {
        // The detail is re-read at click time, and the click does nothing if it has become null
        // since composition.
        IconButton(onClick = {
            val detail = detailState.value ?: return@IconButton
            scope.launch { toggleFavorite(favoriteRepository, detail, isFavoriteState) }
        }) {
            FavoriteIcon(isFavoriteState)
        }
    }
    if (detailState.value != null) {
        IconButton(onClick = {
            val detail = detailState.value ?: return@IconButton
            if (downloadProgress?.status == CopyDownloadStatus.Running) {
                // A running download for this work, keyed by pathWord, is cancelled rather than
                // restarted.
                CopyComicDownloadManager.cancel(detail.pathWord)
            } else if (localCompleteState.value) {
                // onOpenDownloads?.invoke() is non-null only when a callback exists, so the toast
                // appears only when onOpenDownloads is null.
                onOpenDownloads?.invoke()
                    ?: Toast.makeText(
                        context,
                        "已下载，可在「已下载」中离线阅读",
                        Toast.LENGTH_SHORT,
                    ).show()
            } else {
                // In every other case a new download starts, with manageStorageLauncher passed
                // along with the context, repository and detail.
                startDownload(context, repository, manageStorageLauncher, detail)
            }
        }) {
            DownloadIcon(downloadProgress, localCompleteState)
        }
    }
}
