/*
 * Builds the detail screen's top app bar by passing constructor-held state and callbacks into
 * three slots: a title fed by the detail state, a back button that calls onBackClick, and an
 * actions area. The favorite, download, storage-access launcher, repository and context inputs go
 * only to the actions composable. That composable also gets the same detailState and
 * localCompleteState objects the screen passed in, so any change made through them is seen by
 * every reader. The class keeps no state of its own and only forwards what it holds.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail
import com.mz.game.data.repository.CopyMangaFavoriteRepository
import com.mz.game.data.repository.CopyMangaRepository
import kotlinx.coroutines.CoroutineScope

/**
 * 详情页顶部应用栏，包含收藏与下载按钮。
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class CopyMangaDetailTopBar(
    private val detailState: MutableState<CopyMangaWorkDetail?>,
    private val onBackClick: () -> Unit,
    private val favoriteRepository: CopyMangaFavoriteRepository,
    private val scope: CoroutineScope,
    private val isFavoriteState: State<Boolean>,
    private val downloadProgress: CopyDownloadProgress?,
    private val onOpenDownloads: () -> Unit,
    private val context: Context,
    private val repository: CopyMangaRepository,
    private val manageStorageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val localCompleteState: MutableState<Boolean?>
) {
    /**
     * Must be called from composition; every call rebuilds the bar from the current values behind
     * the held state objects.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Sets the container colour to the theme's surfaceContainer instead of the default top bar
        // colour; a null downloadProgress is passed to the actions unchanged.
        TopAppBar(
            title = { CopyMangaDetailTopBarTitle(detailState) },
            navigationIcon = {
                CopyMangaDetailTopBarNavigation(onBackClick)
            },
            actions = {
                CopyMangaDetailTopBarActions(
                    favoriteRepository = favoriteRepository,
                    scope = scope,
                    isFavoriteState = isFavoriteState,
                    downloadProgress = downloadProgress,
                    onOpenDownloads = onOpenDownloads,
                    context = context,
                    repository = repository,
                    manageStorageLauncher = manageStorageLauncher,
                    detailState = detailState,
                    localCompleteState = localCompleteState
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainer
            )
        )
    }
}
