package com.mz.game.feature.detail

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.mz.game.data.local.UserDatabase
import com.mz.game.domain.model.DownloadStatus
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.download.AppDownloadManager
import com.mz.game.download.DownloadPathIds
import com.mz.game.download.DownloadPaths
import com.mz.game.feature.download.DownloadPathSelectDialog
import com.mz.game.feature.download.ensureStoragePermission
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** 下载按钮入口：未登录时提示登录，否则打开下载方式对话框。 */
internal fun requestDownload(isLoggedIn: Boolean, context: Context, showDownloadPathDialog: MutableState<Boolean>) {
    if (!isLoggedIn) {
        Toast.makeText(context, "请先登录后再下载", Toast.LENGTH_SHORT).show()
        return
    }
    showDownloadPathDialog.value = true
}

/** A completed download is verified and opened (or downloaded again). */
internal suspend fun completedDownloadAction(
    context: Context,
    displayGame: MutableState<SoftwareDisplayItem>,
    isLoggedIn: Boolean,
    showDownloadPathDialog: MutableState<Boolean>,
    downloadStatus: MutableState<DownloadStatus?>,
) = DownloadOpenAction(context, displayGame, isLoggedIn, showDownloadPathDialog, downloadStatus)()

/** A paused download is resumed (or requested anew when no task is left). */
internal suspend fun pausedDownloadAction(
    displayGame: MutableState<SoftwareDisplayItem>,
    downloadStatus: MutableState<DownloadStatus?>,
    isLoggedIn: Boolean,
    context: Context,
    showDownloadPathDialog: MutableState<Boolean>,
) = DownloadResumeAction(displayGame, downloadStatus, isLoggedIn, context, showDownloadPathDialog)()

/** The status of the newest download task of [softwareId], null when there is none. */
internal fun gameDownloadStatus(softwareId: String): Flow<DownloadStatus?> =
    AppDownloadManager.observeTasks()
        .map { tasks ->
            tasks.filter { it.softwareId == softwareId }
                .maxByOrNull { it.createdAt }
                ?.let { DownloadStatus.fromStorage(it.status) }
        }
        .distinctUntilChanged()

/**
 * The path dialog of the detail page. Choosing a path hides it, makes sure storage access is granted
 * (a grant from the settings screen or the permission prompt continues the download), and enqueues
 * [displayGame] on that path. [showDownloadPathDialog] is cleared once that is done, so this stays
 * composed (and its scope and launchers alive) until then.
 */
@Composable
internal fun GameDownloadPathDialog(
    displayGame: MutableState<SoftwareDisplayItem>,
    showDownloadPathDialog: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isMember by produceState(false) {
        value = UserDatabase.getInstance(context).userDao().getLoggedInUser()?.isMember == true
    }
    val pendingPath = remember { mutableStateOf<String?>(null) }
    fun enqueue(path: String) {
        scope.launch {
            AppDownloadManager.enqueue(displayGame.value, path)
                .onSuccess { Toast.makeText(context, DownloadPathIds.displayLabel(path), Toast.LENGTH_SHORT).show() }
                .onFailure { showErrorToast(context, it, "下载失败") }
            showDownloadPathDialog.value = false
        }
    }
    val resumeAfterGrant: () -> Unit = {
        val path = pendingPath.value
        if (path != null && DownloadPaths.hasLegacyWritePermission(context)) enqueue(path)
        else showDownloadPathDialog.value = false
    }
    val manageStorageLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { resumeAfterGrant() }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { resumeAfterGrant() }
    if (pendingPath.value != null) return
    DownloadPathSelectDialog(
        isMember = isMember,
        onDismiss = { showDownloadPathDialog.value = false },
        onSelectPath = { path ->
            pendingPath.value = path
            ensureStoragePermission(context, manageStorageLauncher, permissionLauncher) { enqueue(path) }
        },
    )
}
