package com.mz.game.download

/**
 * Persists downloadId as fetchRequestId, alongside namespace, URL and session token.
 */
private suspend fun DownloadForegroundService.updateFetchBinding(
    taskId: String,
    downloadId: Int,
    namespace: String,
    url: String,
    sessionToken: String,
) {
    repository.updateFetchBinding(
        taskId = taskId,
        fetchRequestId = downloadId,
        fetchNamespace = namespace,
        fetchUrl = url,
        sessionToken = sessionToken
    )
}
