/*
 * Decides whether a new member-path download must be refused because an active member-path task
 * already belongs to a different software ID.
 */
package com.mz.game.download

import com.mz.game.data.local.entity.DownloadTaskEntity

/**
 * 会员站/取链加速：同时只允许一个软件的下载任务。
 */
object MemberAcceleratedDownloadPolicy {
    fun shouldBlockSecondTask(
        requestedPath: String,
        requestedSoftwareId: String,
        activeTasks: List<DownloadTaskEntity>,
    ): Boolean {
        if (!DownloadPathIds.isMemberPath(requestedPath)) return false
        if (activeTasks.isEmpty()) return false
        // Active member-path tasks with the same software ID never block, so one software may run
        // several member downloads at once.
        return activeTasks.any { s ->
            DownloadPathIds.isMemberPath(s.downloadPath) && s.softwareId != requestedSoftwareId
        }
    }
}
