/*
 * Opens a game's downloaded file once it matches the size and hash recorded on its download task,
 * and falls back to a new download request when there is no file to open. invoke looks up the
 * latest task for the current id in displayGame and verifies the file on the IO dispatcher. It
 * then either opens the file or, if the check fails, shows the reason, retries the task and sets
 * the shared downloadStatus state to Downloading.
 */
package com.mz.game.feature.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.domain.model.DownloadStatus
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.download.AppDownloadManager
import com.mz.game.download.DownloadFileHelper
import com.mz.game.download.DownloadIntegrity
import com.mz.game.utils.showErrorToast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DownloadOpenAction(
    private val context: Context,
    private val displayGame: MutableState<SoftwareDisplayItem>,
    private val isLoggedIn: Boolean,
    private val showDownloadPathDialog: MutableState<Boolean>,
    private val downloadStatus: MutableState<DownloadStatus?>,
) {
    /**
     * The id is read from displayGame.value at call time, so each call acts on whatever game is
     * displayed at that moment.
     */
    suspend operator fun invoke() {
        val task = AppDownloadManager.getLatestTask(displayGame.value.id)
        val completedFile = task?.localPath?.let(::File)
        when {
            // Any one of three gaps sends the user to requestDownload: no task, a task with no
            // local path, or a path whose file is no longer on disk.
            task == null || completedFile == null || !completedFile.exists() -> {
                requestDownload(isLoggedIn, context, showDownloadPathDialog)
            }

            else -> {
                // Verification reads the file, so it runs off the main thread; withContext
                // suspends here and resumes on the caller's dispatcher, where the Toast and state
                // writes below run.
                val verification = withContext(Dispatchers.IO) {
                    DownloadIntegrity.verifyFile(
                        completedFile,
                        task.fileSize,
                        task.fileHash,
                    )
                }
                when {
                    verification.isSuccess -> {
                        // A failure to open is shown as a toast through showErrorToast and is not
                        // rethrown.
                        DownloadFileHelper.openFile(context, completedFile).getOrElse {
                            showErrorToast(context, it, "无法打开")
                        }
                    }
                    else -> {
                        // The verification error's own message is used; the fixed text only covers
                        // a failure with no exception or a null message.
                        val message = verification.exceptionOrNull()?.message
                            ?: "文件已损坏，请重新下载"
                        Toast.makeText(
                            context,
                            message,
                            Toast.LENGTH_LONG,
                        ).show()
                        AppDownloadManager.retry(task.id)
                        // The status is set right after retry is called, without waiting for
                        // progress from the manager.
                        downloadStatus.value = DownloadStatus.Downloading
                    }
                }
            }
        }
    }
}
