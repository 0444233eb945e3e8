/*
 * Decides per task id whether a progress event may go out, letting through at most one per
 * minIntervalMs unless forced.
 */
package com.mz.game.download

import java.util.concurrent.ConcurrentHashMap

/**
 * 限制下载进度事件上报频率。
 */
class DownloadProgressThrottler(
    private val minIntervalMs: Long = 1000L
) {
    private val lastEmitAt = ConcurrentHashMap<String, Long>()

    fun shouldEmit(taskId: String, force: Boolean = false): Boolean {
        if (force) {
            lastEmitAt[taskId] = System.currentTimeMillis()
            return true
        }
        val now = System.currentTimeMillis()
        val last = lastEmitAt[taskId] ?: 0L
        // With the 1000 ms default, a call at 1500 after one passed at 1000 is dropped, and an
        // unseen id reads as 0, so its first call passes.
        if (now - last < minIntervalMs) return false
        lastEmitAt[taskId] = now
        return true
    }

    /**
     * Dropping the id lets its next call pass at once.
     */
    fun clear(taskId: String) {
        lastEmitAt.remove(taskId)
    }
}
