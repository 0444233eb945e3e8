/*
 * Starts a hot-post file download on a background coroutine. It checks for a login session and
 * storage write access, asks AppDownloadManager to enqueue the file, and shows the result or any
 * error on the main thread. The early returns, success and failure all pass through the same
 * finally block, which calls onFinished.
 */
package com.mz.game.download

import android.content.Context
import android.widget.Toast
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.data.remote.dto.HotPostFileDto
import com.mz.game.utils.showErrorToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HotPostFileDownloadHelper {
    /**
     * With a SupervisorJob, one failed download does not cancel other downloads running in this
     * shared IO scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start(
        context: Context,
        file: HotPostFileDto,
        downloadPath: String,
        onSuccess: (DownloadTaskEntity) -> Unit = {},
        onFinished: () -> Unit = {}
    ) {
        // The application context is used because the coroutine can outlive the caller's screen.
        val appContext = context.applicationContext
        scope.launch {
            try {
                if (!SessionManager.hasSession()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(appContext, "请先登录后再下载", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                // Both the legacy permission check and the root-write check must pass before
                // anything is enqueued.
                if (!DownloadPaths.hasLegacyWritePermission(appContext) ||
                    !DownloadPaths.canWriteToRoot(appContext)
                ) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(appContext, "请先授予存储权限后再下载", Toast.LENGTH_LONG).show()
                    }
                    return@launch
                }
                val result = AppDownloadManager.enqueueHotPostFile(
                    file.id,
                    file.fileName,
                    file.fileSize,
                    downloadPath,
                    file.downloadUrl.takeIf { it.isNotBlank() }
                )
                withContext(Dispatchers.Main) {
                    result.onSuccess(onSuccess)
                        .onFailure { error ->
                            showErrorToast(
                                appContext,
                                IllegalStateException(error.downloadUserMessage()),
                                "下载失败"
                            )
                        }
                }
            } catch (cancel: CancellationException) {
                // Cancellation is rethrown so it is not shown as a download failure.
                throw cancel
            } catch (error: Exception) {
                withContext(Dispatchers.Main) {
                    showErrorToast(appContext, error, "下载失败")
                }
            } finally {
                // This runs after a return@launch too, so callers can reset their state on every
                // normal exit.
                withContext(Dispatchers.Main) { onFinished() }
            }
        }
    }
}
