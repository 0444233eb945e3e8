/*
 * Measures download speed in bytes per second against a moving anchor. It recalculates at most
 * once per second unless forced, and returns the last value in between.
 */
package com.mz.game.download

class DownloadSpeedTracker {
    private var anchorBytes = 0L
    private var anchorTimeMs = 0L
    private var lastSpeedBps = 0L

    fun reset(bytes: Long = 0L) {
        anchorBytes = bytes
        anchorTimeMs = System.currentTimeMillis()
        lastSpeedBps = 0L
    }

    fun update(downloadedBytes: Long, force: Boolean = false): Long {
        val now = System.currentTimeMillis()
        val elapsedMs = now - anchorTimeMs
        if (force || elapsedMs >= 1_000L) {
            if (elapsedMs > 0L && downloadedBytes >= anchorBytes) {
                // For example, 500,000 bytes over 2,000 ms gives 250,000 B/s. A count below the
                // anchor keeps the previous speed.
                lastSpeedBps = (downloadedBytes - anchorBytes) * 1_000L / elapsedMs
            }
            anchorBytes = downloadedBytes
            anchorTimeMs = now
        }
        return lastSpeedBps
    }
}
