/*
 * Runs the two-step download of the selected external resource as a suspend action. It first asks
 * the repository for a download link, then enqueues that file with the app download manager. The
 * downloading flag brackets the whole run. Each outcome ends in one of three ways: an updated task
 * status with a toast, a storage permission request, or an error toast.
 */
package com.mz.game.feature.external

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.mz.game.data.repository.ExternalResourceRepository
import com.mz.game.domain.model.DownloadStatus
import com.mz.game.download.AppDownloadManager
import com.mz.game.feature.download.isStoragePermissionError
import com.mz.game.feature.download.openStoragePermissionRequest
import com.mz.game.utils.showErrorToast

import kotlinx.coroutines.CoroutineScope

internal class StartDownloadAction(
	private val repository: ExternalResourceRepository,
	private val downloading: MutableState<Boolean>,
	private val detail: MutableState<com.mz.game.domain.model.ExternalResourceDisplayItem>,
	private val context: Context,
	private val downloadTaskStatus: MutableState<DownloadStatus?>,
	private val manageStorageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
	private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Set before the first suspend call so observers see the busy state for the whole request.
		downloading.value = true
		repository.prepareDownload(
			detail.value.sourceId,
			detail.value.id,
			detail.value.fileSizeBytes,
		).fold(
			onSuccess = { prepared ->
				AppDownloadManager.enqueueExternalResource(
					detail.value.softwareIdForDownload,
					detail.value.name,
					detail.value.iconUrl,
					prepared.downloadUrl,
					prepared.fileName,
					prepared.fileSizeBytes,
				).fold(
					onSuccess = { task ->
						downloadTaskStatus.value = DownloadStatus.fromStorage(task.status)
						Toast.makeText(context, "已加入下载队列", Toast.LENGTH_SHORT).show()
					},
					onFailure = { error ->
						val message = error.message.orEmpty()
						// Missing storage access: ask for it instead of showing an error
						if (isStoragePermissionError(message)) {
							// Both launchers are passed along so the request can use whichever one
							// applies; the download is not retried here.
							openStoragePermissionRequest(
								manageStorageLauncher,
								context,
								permissionLauncher,
							)
						} else {
							// A blank error message falls back to the generic download-failed
							// text.
							showErrorToast(context, error, message.ifBlank { "下载失败" })
						}
					},
				)
			},
			onFailure = { error ->
				showErrorToast(context, error, error.message ?: "获取下载链接失败")
			},
		)
		// Reached after both outcomes, since failures come back through fold rather than as
		// exceptions.
		downloading.value = false
	}
}
