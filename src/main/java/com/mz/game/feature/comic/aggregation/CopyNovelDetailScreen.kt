/*
 * Shows a novel's detail screen: it fetches the book detail by pathWord, follows favorite, reading
 * and download state, and offers a favorite toggle and a whole-book download. Loading, error,
 * detail and local-completion values live in remembered MutableState holders, and the holders
 * themselves go to CopyNovelDetailScreenBody. The download button calls startDownload, which
 * either enqueues through CopyNovelDownloadManager or opens the storage-permission screen. When
 * the user returns from that screen, the activity-result launcher retries the enqueue.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.mz.game.data.local.CopyNovelReadingProgress
import com.mz.game.data.local.CopyNovelReadingProgressStore
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyNovelWorkDetail
import com.mz.game.data.repository.CopyMangaFavoriteRepository
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.download.DownloadPaths
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CopyNovelDetailScreen(
    pathWord: String,
    onBackClick: () -> Unit,
    onChapterClick: (CopyNovelWorkDetail, CopyMangaChapter) -> Unit,
    modifier: Modifier = Modifier,
    onDownloadClick: (() -> Unit)? = null,
    repository: CopyMangaRepository = remember { CopyMangaRepository() },
    favoriteRepository: CopyMangaFavoriteRepository? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without a favoriteRepository, flowOf(false) keeps isFavorite false, and the favorite button
    // stays disabled.
    val isFavorite by (favoriteRepository?.observeIsFavorite(pathWord, "novel") ?: flowOf(false))
        .collectAsState(false)
    // Each value is kept both as a holder and as a delegated var, because the body receives the
    // MutableState objects rather than snapshots of their values.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorState
    val detailState = remember { mutableStateOf<CopyNovelWorkDetail?>(null) }
    var detail by detailState
    val localCompleteState = remember { mutableStateOf(false) }
    var localComplete by localCompleteState
    // Keyed on pathWord, so the saved reading position is read once per book and is not reloaded
    // while this composition stays alive.
    val readProgress: CopyNovelReadingProgress? = remember(pathWord) { CopyNovelReadingProgressStore.load(pathWord) }
    val downloadProgress by CopyNovelDownloadManager.progress.collectAsState()
    // The progress map is keyed by pathWord, so this is null when no download has been tracked for
    // this book.
    val currentProgress = downloadProgress[pathWord]

    // Retry the download once the user returns from the storage permission screen.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only the legacy write permission is checked on return; if the detail has not loaded yet,
        // nothing is enqueued.
        if (DownloadPaths.hasLegacyWritePermission(context)) {
            detail?.let { CopyNovelDownloadManager.enqueue(context, it, repository) }
        }
    }

    // Runs again for each new pathWord and clears the old error first. On failure the detail is
    // left as it was, and errorMessage takes the exception's message, which may itself be null.
    LaunchedEffect(pathWord) {
        loading = true
        errorMessage = null
        repository.fetchBookDetail(pathWord)
            .onSuccess { detail = it }
            .onFailure { errorMessage = it.message }
        // Local completion is looked up whether or not the fetch succeeded; no stored entry counts
        // as not downloaded.
        localComplete = CopyNovelDownloadStore.findByPathWord(pathWord)?.second?.complete == true
        loading = false
    }

    // Keyed on the status, so it fires on each status change. It only ever sets localComplete to
    // true and never resets it.
    LaunchedEffect(currentProgress?.status) {
        if (currentProgress?.status == CopyDownloadStatus.Completed) {
            localComplete = true
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(detail?.title ?: "详情") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Text("返回")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            val current = detail ?: return@IconButton
                            scope.launch {
                                // The current isFavorite value is passed in, so the repository can
                                // tell which way to toggle.
                                favoriteRepository?.toggleNovelFavorite(current, isFavorite)
                            }
                        },
                        enabled = favoriteRepository != null && detail != null,
                    ) { Text(if (isFavorite) "已收藏" else "收藏") }
                    IconButton(
                        onClick = {
                            detail?.let { startDownload(context, repository, launcher, it) }
                            onDownloadClick?.invoke()
                        },
                    ) {
                        // Local completion takes priority: a finished book shows "已下载" even if a
                        // new run reports Running.
                        Text(
                            when {
                                localComplete -> "已下载"
                                currentProgress?.status == CopyDownloadStatus.Running -> "下载中"
                                else -> "下载全本"
                            }
                        )
                    }
                },
            )
        },
        modifier = modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
    ) { paddingValues ->
        CopyNovelDetailScreenBody(
            padding = paddingValues,
            downloadProgress = currentProgress,
            onOpenDownloads = { onDownloadClick?.invoke() },
            readingProgress = readProgress,
            onChapterClick = onChapterClick,
            loading = loadingState,
            errorMessage = errorState,
            detail = detailState,
            localComplete = localCompleteState,
        )
    }
}

/**
 * Started by the download button; [onDownloadClick] (e.g. opening the downloads list) runs after it.
 */
private fun startDownload(
    context: Context,
    repository: CopyMangaRepository,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    detail: CopyNovelWorkDetail,
) {
    // A download already running for this book only shows a toast; it neither enqueues again nor
    // asks for permission.
    if (CopyNovelDownloadManager.isRunning(detail.pathWord)) {
        Toast.makeText(context, "正在下载中", Toast.LENGTH_SHORT).show()
        return
    }
    // Both checks must pass to enqueue directly. Otherwise the manage-storage screen opens, and
    // the launcher callback above retries the enqueue when it returns.
    if (DownloadPaths.hasLegacyWritePermission(context) && DownloadPaths.canWriteToRoot(context)) {
        CopyNovelDownloadManager.enqueue(context, detail, repository)
    } else {
        launcher.launch(DownloadPaths.buildManageStorageIntent(context))
    }
}
