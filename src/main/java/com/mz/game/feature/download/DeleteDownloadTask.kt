/*
 * Deletes a download task and then shows a confirmation toast, leaving UI hints untouched; because
 * it is a suspend block taking a scope, an instance can be passed straight to launch.
 */
package com.mz.game.feature.download

import android.content.Context
import android.widget.Toast

import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.download.AppDownloadManager

import kotlinx.coroutines.CoroutineScope

internal class DeleteDownloadTask(
    private val task: DownloadTaskEntity,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppDownloadManager.deleteWhileDownloading(task.id)
        Toast.makeText(context, "已删除下载任务", Toast.LENGTH_SHORT).show()
    }
}
