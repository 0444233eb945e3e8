package com.mz.game.download

import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.domain.model.DownloadStatus

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.Channel

private suspend fun DownloadForegroundService.collectDownloadProgress(
    progressChannel: Channel<FetchDownloadEngine.Progress>,
    speedTracker: DownloadSpeedTracker,
    taskId: String,
    task: Ref.ObjectRef<DownloadTaskEntity>,
    trafficReporter: DownloadTrafficReporter?,
    lastTrafficReportAt: Ref.LongRef,
) {
    // Runs until the channel is closed.
    for (progress in progressChannel) {
        // Any status but downloading counts as finished, even unknown ones later stored as
        // Downloading.
        val isFinished = progress.status != "downloading"
        val displaySpeed = speedTracker.update(progress.downloadedBytes, isFinished)
        val status = when (progress.status) {
            "completed" -> DownloadStatus.Completed
            "cancelled" -> DownloadStatus.Cancelled
            "paused" -> DownloadStatus.Paused
            else -> DownloadStatus.Downloading
        }
        // A blank label leaves the previous hint in place rather than clearing it.
        if (progress.concurrencyLabel.isNotBlank()) {
            DownloadUiHints.set(taskId, progress.concurrencyLabel)
        }
        updateNotification(
            taskId = taskId,
            title = task.element.softwareTitle,
            downloadedBytes = progress.downloadedBytes,
            totalBytes = progress.totalBytes,
            bytesPerSecond = displaySpeed
        )
        val now = System.currentTimeMillis()
        // Traffic is reported at most every 15 seconds while downloading, and always once the state changes
        val shouldReportTraffic =
            trafficReporter != null && (isFinished || now - lastTrafficReportAt.element >= 15_000)
        // The ref is caller-owned, so the 15-second window carries across calls.
        if (shouldReportTraffic) lastTrafficReportAt.element = now
        repository.updateProgress(taskId, progress.downloadedBytes, status)
        // Only Completed sets force; paused and cancelled reports are sent unforced.
        if (shouldReportTraffic) trafficReporter?.reportProgress(
            downloadedBytes = progress.downloadedBytes,
            force = status == DownloadStatus.Completed,
        )
    }
}
