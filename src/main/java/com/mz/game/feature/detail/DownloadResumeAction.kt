/*
 * Resumes the latest download task for the displayed game and marks the shared downloadStatus as
 * Downloading. When there is no task id to resume, it falls back to requestDownload.
 */
package com.mz.game.feature.detail

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mz.game.domain.model.DownloadStatus
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.download.AppDownloadManager

internal class DownloadResumeAction(
    private val displayGame: MutableState<SoftwareDisplayItem>,
    private val downloadStatus: MutableState<DownloadStatus?>,
    private val isLoggedIn: Boolean,
    private val context: Context,
    private val showDownloadPathDialog: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val task = AppDownloadManager.getLatestTask(displayGame.value.id)
        val taskId = task?.id
        when {
            // A null task and a blank id such as "" or "  " are treated the same way, so the
            // new-download path handles both.
            !taskId.isNullOrBlank() -> {
                AppDownloadManager.resume(taskId)
                downloadStatus.value = DownloadStatus.Downloading
            }

            else -> requestDownload(isLoggedIn, context, showDownloadPathDialog)
        }
    }
}
