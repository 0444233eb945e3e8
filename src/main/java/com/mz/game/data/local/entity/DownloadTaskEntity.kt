/*
 * Room keeps each download task as one row of download_tasks, keyed by id, holding its source and
 * proxy URLs, progress against fileSize, a status string, thread and speed settings, and session
 * and Fetch bookkeeping.
 */
package com.mz.game.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * When built without downloadUrlUpdatedAt, it takes createdAt, because a Kotlin default can read
 * an earlier parameter.
 */
@Entity(tableName = "download_tasks")
data class DownloadTaskEntity(
    @PrimaryKey val id: String,
    val softwareId: String,
    val softwareTitle: String,
    val iconUrl: String?,
    val fileName: String,
    val localPath: String,
    val downloadUrl: String,
    val proxyUrl: String,
    val fileSize: Long,
    val fileHash: String = "",
    val downloadedBytes: Long,
    val status: String,
    val threadCount: Int,
    val errorMessage: String,
    val createdAt: Long,
    val updatedAt: Long,
    val downloadPath: String = "standard",
    val sessionId: String = "",
    val sessionToken: String = "",
    val mirrorsJson: String = "",
    val speedLimitBps: Long = 0,
    val fetchDownloadId: Int = 0,
    val fetchNamespace: String = "",
    val fetchUrl: String = "",
    val fetchSessionToken: String = "",
    val downloadUrlUpdatedAt: Long = createdAt,
)
