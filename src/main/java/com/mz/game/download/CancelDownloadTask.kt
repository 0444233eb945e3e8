package com.mz.game.download

import com.mz.game.data.local.entity.DownloadTaskEntity

/**
 * Delegates cancellation to downloader; no repository state is changed here.
 */
private fun DownloadForegroundService.cancelDownloadTask(task: DownloadTaskEntity) {
    downloader.cancel(task)
}
