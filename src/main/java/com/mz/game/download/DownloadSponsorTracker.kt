package com.mz.game.download

import android.content.Context
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.entity.AppMetricsEntity
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DownloadSponsorTracker {
    /**
     * One buffered slot lets emit return without waiting on a slow collector.
     */
    private val _downloadCountEvents = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val downloadCountEvents: SharedFlow<Int> = _downloadCountEvents.asSharedFlow()
    private val recordMutex = Mutex()

    suspend fun recordNewDownload(context: Context) {
        val dao = UserDatabase.getInstance(context.applicationContext).appMetricsDao()
        val savedCount = recordMutex.withLock {
            // When no metrics row is stored yet, counting starts from a default entity.
            val current = dao.getMetrics() ?: AppMetricsEntity()
            val nextCount = current.downloadCount + 1
            val updated = current.copy(downloadCount = nextCount)
            dao.upsertMetrics(updated)
            nextCount
        }
        // The event is sent only after the new count is saved, outside the lock, so a slow
        // collector never holds up the next download's count.
        _downloadCountEvents.emit(savedCount)
    }
}
