package com.mz.game.download

/**
 * Sends a forced report of actualSize; no-op when reporter is null.
 */
private suspend fun reportTrafficProgress(
    reporter: DownloadTrafficReporter?,
    actualSize: Long,
) {
    reporter?.reportProgress(downloadedBytes = actualSize, force = true)
}
