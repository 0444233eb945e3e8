package com.mz.game.download

import java.util.Locale

/** 下载相关的展示格式。 */
object DownloadFormatters {
    /** Example: 1536 gives "1.5 KB". */
    fun formatBytes(bytes: Long): String {
        val value = bytes.coerceAtLeast(0L).toDouble()
        return when {
            value >= 1024.0 * 1024 * 1024 -> String.format(Locale.US, "%.2f GB", value / (1024.0 * 1024 * 1024))
            value >= 1024.0 * 1024 -> String.format(Locale.US, "%.1f MB", value / (1024.0 * 1024))
            value >= 1024.0 -> String.format(Locale.US, "%.1f KB", value / 1024.0)
            else -> "${bytes.coerceAtLeast(0L)} B"
        }
    }

    /** Example: 2_097_152 gives "2.0 MB/s". */
    fun formatSpeed(bytesPerSecond: Long): String = "${formatBytes(bytesPerSecond)}/s"
}
