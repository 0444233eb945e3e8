/*
 * Download states, each mapped to a lowercase string for storage and back.
 */
package com.mz.game.domain.model

enum class DownloadStatus(val storageValue: String) {
    Pending("pending"),
    Downloading("downloading"),
    Paused("paused"),
    Completed("completed"),
    Failed("failed"),
    Cancelled("cancelled");

    companion object {
        fun fromStorage(value: String): DownloadStatus {
            // Any unmatched string, such as "done", falls back to Pending rather than throwing.
            return entries.firstOrNull { it.storageValue == value } ?: Pending
        }
    }
}
