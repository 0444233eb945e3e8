/*
 * Limits throughput, shared across threads, to maxBps bytes per one-second window. A caller that
 * would overflow the window sleeps until the window resets and then tries again.
 */
package com.mz.game.download

class DownloadSpeedLimiter(
    private val maxBps: Long,
) {
    private val lock = Any()
    private var windowStartMs = System.currentTimeMillis()
    private var windowBytes = 0L

    fun acquire(byteCount: Int) {
        if (maxBps <= 0 || byteCount <= 0) return
        while (true) {
            val sleepMs = synchronized(lock) {
                val now = System.currentTimeMillis()
                val elapsed = now - windowStartMs
                if (elapsed >= 1_000L) {
                    windowStartMs = now
                    windowBytes = 0L
                }
                // An empty window always admits the chunk. Without this, a chunk larger than
                // maxBps would wait forever.
                if (windowBytes == 0L || windowBytes + byteCount <= maxBps) {
                    windowBytes += byteCount
                    0L
                } else {
                    (1_000L - elapsed).coerceAtLeast(1L)
                }
            }
            if (sleepMs <= 0L) return
            try {
                Thread.sleep(sleepMs)
            } catch (_: InterruptedException) {
                // On interrupt, the flag is restored and the chunk passes without being counted.
                Thread.currentThread().interrupt()
                return
            }
        }
    }
}
