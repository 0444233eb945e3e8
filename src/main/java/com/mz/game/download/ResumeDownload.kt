package com.mz.game.download

import com.mz.game.data.local.entity.DownloadTaskEntity

/**
 * Resumes by task id only; other entity fields are ignored.
 */
private suspend fun DownloadForegroundService.resumeDownload(task: DownloadTaskEntity) {
    val taskId = task.id
    runDownloadSafely(taskId)
}
