/*
 * Restarts a download task through AppDownloadManager.retry, then shows a short toast once retry
 * returns; as a suspend block taking a scope, it can be passed straight to launch.
 */
package com.mz.game.feature.download

import android.content.Context
import android.widget.Toast

import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.download.AppDownloadManager

import kotlinx.coroutines.CoroutineScope

internal class RetryDownloadTask(
    private val task: DownloadTaskEntity,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppDownloadManager.retry(task.id)
        Toast.makeText(context, "已开始重新下载", Toast.LENGTH_SHORT).show()
    }
}
