/*
 * Derives download-mode checks from a task row.
 */
@file:JvmName("DownloadTaskEntityKt")

package com.mz.game.data.local.entity

import com.mz.game.download.DownloadPathIds

/**
 * The mirrors JSON alone is enough, whatever the path.
 */
fun DownloadTaskEntity.isMemberAcceleratedDownload(): Boolean =
    downloadPath.startsWith("accelerated") || mirrorsJson.isNotBlank()

/**
 * A threadCount of one or less qualifies, whatever the path.
 */
fun DownloadTaskEntity.isStableSingleThreadDownload(): Boolean =
    DownloadPathIds.isStableSingleThread(downloadPath) || threadCount <= 1
