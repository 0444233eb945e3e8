/*
 * Lifecycle states of a download; progress defaults to Idle.
 */
package com.mz.game.feature.comic.aggregation

enum class CopyDownloadStatus {
    Idle,
    Running,
    Completed,
    Failed,
    Cancelled,
}
