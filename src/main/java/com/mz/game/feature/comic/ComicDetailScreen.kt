/*
 * Shows the detail page for one comic work. It loads the work by id, then shows a spinner, an
 * error text, or a list with the work's details, its download status, its description and its
 * chapters. Download status combines two sources: the shared progress map in ComicDownloadManager,
 * keyed by work id, and a complete flag stored locally in ComicDownloadStore. startDownload either
 * enqueues the download at once or asks for storage access through one of the two launchers
 * created here, and each launcher's callback enqueues the work once access is granted.
 */
package com.mz.game.feature.comic

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.ComicChapterDto
import com.mz.game.data.remote.dto.ComicWorkDetailDto
import com.mz.game.data.repository.ComicFavoriteRepository
import com.mz.game.data.repository.ComicRepository
import com.mz.game.download.DownloadPaths

@Composable
fun ComicDetailScreen(
    workId: Long,
    onBack: () -> Unit,
    onStartReadingChapter: (ComicChapterDto, ComicWorkDetailDto) -> Unit,
    modifier: Modifier = Modifier,
    repository: ComicRepository = remember { ComicRepository() },
    comicFavoriteRepository: ComicFavoriteRepository? = null,
    /** 打开「已下载」列表（禁漫页签）。 */
    onJmDownloadSuccess: (() -> Unit)? = null
) {
    val favoriteRepository = comicFavoriteRepository
    val onOpenDownloads = onJmDownloadSuccess
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The work is kept as a state holder, not only as a delegated var, so that the top bar
    // receives the holder and reads the same state this screen writes.
    val workState = remember { mutableStateOf<ComicWorkDetailDto?>(null) }
    var work by workState
    // The local-complete flag is also kept as a holder for the top bar. It is seeded from the
    // store and later raised by the download status effect.
    val localCompleteState = remember { mutableStateOf(false) }
    var localComplete by localCompleteState
    // Without a favorite repository, this falls back to a remembered false state that nothing on
    // this screen changes.
    val isFavorite = favoriteRepository?.observeIsFavorite(workId)?.collectAsState(initial = false)
        ?: remember { mutableStateOf(false) }
    val progressMap by ComicDownloadManager.progress.collectAsState()
    // This is null when the manager has no entry for this work id, and every later check treats
    // null as having no download in progress or failed.
    val downloadState = progressMap[workId]

    val permissionLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { grants ->
            val granted = grants.values.any { it }
            if (granted) {
                // If the detail has not loaded yet, work is null and the callback does nothing.
                work?.let { ComicDownloadManager.enqueue(context, it, repository) }
            } else {
                Toast.makeText(context, "需要存储权限才能下载漫画", Toast.LENGTH_LONG).show()
            }
        }
    val manageLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // On return from the settings screen, the result code is ignored and only
            // hasLegacyWritePermission is checked again before enqueuing.
            if (DownloadPaths.hasLegacyWritePermission(context)) {
                work?.let { ComicDownloadManager.enqueue(context, it, repository) }
            }
        }

    // This runs again whenever workId changes and resets the loading and error state. The stored
    // complete flag is read before the network fetch, so it is known even if the fetch fails.
    LaunchedEffect(workId) {
        isLoading = true
        errorMessage = null
        localComplete = ComicDownloadStore.findByWorkId(workId)?.second?.complete == true
        repository.fetchWorkDetail(workId).fold(
            onSuccess = { work = it },
            onFailure = { errorMessage = it.message }
        )
        isLoading = false
    }
    // Keyed on the status alone, so this runs only when the status changes. It can only raise the
    // flag to true and never clears it.
    LaunchedEffect(downloadState?.status) {
        if (downloadState?.status == ComicDownloadStatus.Completed) localComplete = true
    }

    // The top bar gets the launchers, the scope and the state holders, so its own actions can
    // start downloads and toggle favorites.
    Scaffold(
        modifier = modifier,
        topBar = {
            ComicDetailTopBar(
                work = workState,
                onBackClick = onBack,
                downloadState = downloadState,
                onOpenDownloads = onOpenDownloads,
                context = context,
                comicRepository = repository,
                manageLauncher = manageLauncher,
                permissionLauncher = permissionLauncher,
                favoriteRepository = favoriteRepository,
                scope = scope,
                isFavorite = isFavorite,
                localComplete = localCompleteState
            )
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainer
    ) { paddingValues ->
        when {
            // Loading is checked first, so an error left over from an earlier workId is not shown
            // while a reload is running.
            isLoading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            text = "初始化接口中…",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            errorMessage != null -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = errorMessage.orEmpty(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            else -> {
                work?.let { w ->
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(paddingValues),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        item {
                            ComicDetailItem(detail = w)
                        }

                        when {
                            downloadState?.status == ComicDownloadStatus.Running -> {
                                item { DownloadRunningItem(downloadState) }
                            }
                            localComplete -> {
                                item { DownloadDoneItem(onOpenDownloads = onOpenDownloads) }
                            }
                            downloadState?.status == ComicDownloadStatus.Failed -> {
                                item { DownloadFailedItem(downloadState) }
                            }
                        }

                        if (w.description.isNotBlank()) {
                            item {
                                ComicDescriptionItem(w = w)
                            }
                        }

                        item {
                            ComicChapterListHeader()
                        }

                        // A null chapter list is treated as empty, so the list shows only the
                        // header.
                        val chapters = w.chapters.orEmpty()
                        // Chapter ids serve as LazyColumn keys, and Compose requires them to be
                        // unique within the list.
                        items(
                            count = chapters.size,
                            key = { index -> chapters[index].id }
                        ) { index ->
                            ComicChapterItem(
                                chapter = chapters[index],
                                w = w,
                                onChapterClick = onStartReadingChapter
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Decides how to start a download for w. It returns after the first branch that applies, so at
 * most one action happens per call.
 */
internal fun startDownload(
    context: Context,
    repository: ComicRepository,
    manageLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    w: ComicWorkDetailDto
) {
    // This guard stops a second download of the same work while the manager reports one running.
    if (ComicDownloadManager.isRunning(w.id)) {
        Toast.makeText(context, "正在下载中", Toast.LENGTH_SHORT).show()
        return
    }
    // Both write permission and an actual write to the root must pass before enqueuing directly.
    // Otherwise the user is asked for access.
    if (DownloadPaths.hasLegacyWritePermission(context) && DownloadPaths.canWriteToRoot(context)) {
        ComicDownloadManager.enqueue(context, w, repository)
        return
    }
    // On API 30 and above, this opens the all-files access settings screen, and manageLauncher's
    // callback enqueues the work after the user comes back.
    if (Build.VERSION.SDK_INT >= 30) {
        manageLauncher.launch(DownloadPaths.buildManageStorageIntent(context))
        return
    }
    // Below API 30, this requests the runtime storage permissions, and permissionLauncher's
    // callback decides whether to enqueue or to show a toast.
    permissionLauncher.launch(
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    )
}
