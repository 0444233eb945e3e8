/*
 * Reports downloaded bytes for a session to the traffic endpoint. It remembers the last total it
 * reported, so each call sends only the new bytes. The mutex serializes calls so that concurrent
 * reports cannot send the same delta twice.
 */
package com.mz.game.download

import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.dto.DownloadTrafficReportRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadTrafficReporter(
    private val sessionId: String,
    private val sessionToken: String,
    initialReportedBytes: Long = 0L,
) {
    private val mutex = Mutex()
    private var lastReportedBytes = initialReportedBytes.coerceAtLeast(0L)

    suspend fun reportProgress(downloadedBytes: Long, completed: Boolean = false) {
        // Without session credentials, nothing is reported.
        if (sessionId.isBlank() || sessionToken.isBlank()) return
        mutex.withLock {
            val delta = downloadedBytes - lastReportedBytes
            // A completion report is still sent when there are no new bytes, with its delta
            // clamped to zero.
            if (delta <= 0L && !completed) return
            runCatching {
                RetrofitClient.downloadApi.reportTraffic(
                    DownloadTrafficReportRequest(
                        sessionId = sessionId,
                        sessionToken = sessionToken,
                        bytesDelta = delta.coerceAtLeast(0L),
                        completed = completed,
                    )
                )
            }
            if (delta > 0L) lastReportedBytes = downloadedBytes
        }
    }
}
