package com.mz.game.download

import android.app.Service.STOP_FOREGROUND_REMOVE

/**
 * Does not check for active tasks; callers must ensure none remain.
 */
private fun DownloadForegroundService.stopIfIdle() {
    if (foregroundStarted) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        foregroundStarted = false
    }
    stopSelf()
}
