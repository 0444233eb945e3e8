/*
 * Builds the Material 3 top app bar for the comic detail screen by filling its three slots from
 * separate helpers: the title from the shared work state, the navigation icon from the back
 * callback, and the actions from ComicDetailTopBarActions. The launchers, repositories, coroutine
 * scope and favorite and completion states it forwards all belong to the calling screen.
 */
package com.mz.game.feature.comic

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mz.game.data.remote.dto.ComicWorkDetailDto
import com.mz.game.data.repository.ComicFavoriteRepository
import com.mz.game.data.repository.ComicRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Top bar for the comic detail screen. It adds no state of its own; every download, permission,
 * favorite and completion dependency is passed through unchanged to ComicDetailTopBarActions.
 */
@Composable
internal fun ComicDetailTopBar(
    work: MutableState<ComicWorkDetailDto?>,
    onBackClick: () -> Unit,
    downloadState: ComicDownloadProgress?,
    onOpenDownloads: (() -> Unit)?,
    context: Context,
    comicRepository: ComicRepository,
    manageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    favoriteRepository: ComicFavoriteRepository?,
    scope: CoroutineScope,
    isFavorite: State<Boolean>,
    localComplete: MutableState<Boolean>,
) {
    // Each helper object is constructed again on every recomposition and then called as a
    // function. The actions object is wrapped in with() so it becomes the receiver and invoke()
    // runs inside the RowScope that the actions slot provides. The container color is set to the
    // theme surface in place of the default top bar color.
    TopAppBar(
        title = { ComicDetailTitle(work)() },
        navigationIcon = { ComicDetailBackButton(onBackClick)() },
        actions = {
            with(
                ComicDetailTopBarActions(
                    downloadProgress = downloadState,
                    onOpenDownloads = onOpenDownloads,
                    context = context,
                    repository = comicRepository,
                    manageStorageLauncher = manageLauncher,
                    permissionLauncher = permissionLauncher,
                    favoriteRepository = favoriteRepository,
                    scope = scope,
                    isFavorite = isFavorite,
                    work = work,
                    localComplete = localComplete,
                ),
            ) { invoke() }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}
