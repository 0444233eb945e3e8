package com.mz.game.feature.comic

/**
 * Lifecycle states of a comic download; Idle is the default progress status.
 */
enum class ComicDownloadStatus {
    Idle,
    Running,
    Completed,
    Failed,
    Cancelled
}
