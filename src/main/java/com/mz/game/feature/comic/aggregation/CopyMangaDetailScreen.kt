/*
 * Shows the detail page of one CopyManga work, picked by pathWord, where the user can read
 * chapters, toggle a favorite or start a download. Loading, error, detail and local-completion
 * flags live in remembered state, and a LaunchedEffect keyed on pathWord fills them from the
 * repository and the local download store. Download progress comes from the shared
 * CopyComicDownloadManager progress map, looked up by pathWord, and a second effect sets the local
 * flag once that entry reaches Completed. A download first checks write access and may send the
 * user to a storage settings screen, then enqueues on return only if legacy write permission is
 * granted.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail
import com.mz.game.data.repository.CopyMangaFavoriteRepository
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.download.DownloadPaths
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * When favoriteRepository is null the favorite button is not shown at all. onDownloadClick runs
 * after every download tap, whether the download was enqueued, refused as a duplicate or routed to
 * the permission screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CopyMangaDetailScreen(
    pathWord: String,
    onBackClick: () -> Unit,
    onChapterClick: (CopyMangaWorkDetail, CopyMangaChapter) -> Unit,
    modifier: Modifier = Modifier,
    repository: CopyMangaRepository = remember { CopyMangaRepository() },
    favoriteRepository: CopyMangaFavoriteRepository? = null,
    onDownloadClick: (() -> Unit)? = null,
) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Without a favorite repository this falls back to a constant false, so the button state never
    // reads as favorited. The "comic" kind must match the one toggleComicFavorite stores.
    val favoriteState = favoriteRepository?.observeIsFavorite(pathWord, "comic")
        ?: flowOf(false)
    val isFavorite by favoriteState.collectAsState(initial = false)

    // These four states are written only by the effects and callbacks below and read by the top
    // bar and content, so they must stay remembered across recompositions.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<CopyMangaWorkDetail?>(null) }
    val isLocalComplete = remember { mutableStateOf(false) }
    // The progress map is shared across all comics, so the entry for this pathWord is null until
    // the manager has tracked a download for it.
    val downloadProgressMap by CopyComicDownloadManager.progress.collectAsState()
    val downloadProgress = downloadProgressMap[pathWord]

    // The result code is ignored. The callback only checks the legacy permission again, not
    // canWriteToRoot, and it enqueues whatever detail is loaded at return time. If the detail is
    // still null, nothing is enqueued.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (DownloadPaths.hasLegacyWritePermission(context)) {
            val currentDetail = detail.value
            if (currentDetail != null) {
                CopyComicDownloadManager.enqueue(context, currentDetail, repository)
            }
        }
    }

    // A second tap while this comic is downloading only shows a toast, so the same work is not
    // enqueued twice. Either failed write check routes to the settings screen instead of
    // enqueueing.
    fun startDownload(currentDetail: CopyMangaWorkDetail) {
        if (CopyComicDownloadManager.isRunning(currentDetail.pathWord)) {
            Toast.makeText(context, "正在下载中", Toast.LENGTH_SHORT).show()
            return
        }
        if (!DownloadPaths.hasLegacyWritePermission(context) || !DownloadPaths.canWriteToRoot(context)) {
            permissionLauncher.launch(DownloadPaths.buildManageStorageIntent(context))
        } else {
            CopyComicDownloadManager.enqueue(context, currentDetail, repository)
        }
    }

    // The effect restarts whenever pathWord changes. Each run sets isLoading back to true and
    // clears the previous error before fetching.
    LaunchedEffect(pathWord) {
        isLoading.value = true
        errorMessage.value = null
        repository.fetchComicDetail(pathWord)
            .onSuccess { detail.value = it }
            .onFailure { errorMessage.value = it.message }
        // The local store lookup runs after the fetch whatever its outcome. A missing record, or
        // one with complete false, leaves the flag false.
        val local = CopyComicDownloadStore.findByPathWord(pathWord)?.second
        isLocalComplete.value = local?.complete == true
        isLoading.value = false
    }

    // The effect is keyed on the status alone, so it reruns only when the status changes, not on
    // every progress update. It never sets the flag back to false.
    LaunchedEffect(downloadProgress?.status) {
        if (downloadProgress?.status == CopyDownloadStatus.Completed) {
            isLocalComplete.value = true
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    val h5Enabled = remember(repository) { !repository.isUsingApiHost() }
                    androidx.compose.runtime.CompositionLocalProvider(LocalContentColor provides Color.White) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            AppTopBarActionButton(
                                text = "返回",
                                onClick = onBackClick,
                                shape = RoundedCornerShape(22.dp),
                                backgroundColor = Color.White.copy(alpha = 0.18f),
                                contentColor = Color.White,
                            )
                            androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f))
                            favoriteRepository?.let { repo ->
                                AppTopBarActionButton(
                                    text = if (isFavorite) "取消收藏" else "加入收藏",
                                    onClick = {
                                        detail.value?.let { current ->
                                            scope.launch {
                                                // The isFavorite value passed here is the one seen
                                                // at click time, so toggleComicFavorite is told the
                                                // current state and flips it. Taps before the detail
                                                // has loaded do nothing.
                                                repo.toggleComicFavorite(current, isFavorite)
                                            }
                                        }
                                    },
                                    shape = RoundedCornerShape(22.dp),
                                    backgroundColor = if (isFavorite) Color.White.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.18f),
                                    contentColor = Color.White,
                                )
                                androidx.compose.foundation.layout.Spacer(
                                    modifier = Modifier.width(10.dp)
                                )
                            }
                            if (!h5Enabled) {
                                AppTopBarActionButton(
                                    text = when {
                                        // Running is checked first, so an active download shows
                                        // "下载中" even when an earlier copy is already complete
                                        // locally.
                                        downloadProgress?.status == CopyDownloadStatus.Running -> "下载中"
                                        // "已下载" needs either a Completed status or the local
                                        // completion flag. A comic stored complete with no
                                        // progress entry also shows "已下载".
                                        downloadProgress?.status == CopyDownloadStatus.Completed || isLocalComplete.value -> "已下载"
                                        else -> "下载"
                                    },
                                    onClick = {
                                        detail.value?.let { startDownload(it) }
                                        onDownloadClick?.invoke()
                                    },
                                    shape = RoundedCornerShape(22.dp),
                                    backgroundColor = if (downloadProgress?.status == CopyDownloadStatus.Running) Color.White.copy(
                                        alpha = 0.35f
                                    ) else Color.White.copy(alpha = 0.18f),
                                    contentColor = Color.White,
                                )
                            }
                        }
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // While isLoading is true the placeholder layout is shown. The loaded detail or the
            // error message takes over once the effect sets isLoading to false.
            PageLoadingStateContent(
                modifier = Modifier.fillMaxSize(),
                isLoading = isLoading.value,
                errorMessage = errorMessage.value,
                loadingPlaceholder = {
                    CopyMangaDetailPlaceholderContent(modifier = Modifier.fillMaxSize())
                },
            ) {
                // If loading ends without a detail, the same placeholder is shown here rather than
                // an empty page.
                val currentDetail = detail.value
                if (currentDetail != null) {
                    // localComic is always null here, so only the completion flag and live status
                    // describe local state. Continue reading opens the first chapter in the list
                    // and does nothing when the list is empty.
                    CopyMangaDetailContent(
                        detail = currentDetail,
                        localComic = null,
                        isLocalComplete = isLocalComplete.value,
                        downloadStatus = downloadProgress?.status,
                        onContinueReading = {
                            currentDetail.chapters.firstOrNull()?.let { chapter ->
                                onChapterClick(currentDetail, chapter)
                            }
                        },
                        onChapterClick = { chapter -> onChapterClick(currentDetail, chapter) },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    CopyMangaDetailPlaceholderContent(modifier = Modifier.fillMaxSize())
                }
            }
        }
    }
}
