/*
 * Deletes a download task from a click handler: invoke starts a coroutine in the given scope that
 * clears the task's UI hints, deletes the task, then shows a short confirmation toast.
 */
package com.mz.game.feature.download

import android.content.Context
import android.widget.Toast

import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.download.AppDownloadManager
import com.mz.game.download.DownloadUiHints

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearHintsAndDelete(
    private val scope: CoroutineScope,
    private val task: DownloadTaskEntity,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            DownloadUiHints.clear(task.id)
            AppDownloadManager.deleteWhileDownloading(task.id)
            Toast.makeText(context, "已删除下载任务", Toast.LENGTH_SHORT).show()
        }
    }
}
