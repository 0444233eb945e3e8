package com.mz.game.download

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.domain.model.SoftwarePlatform
import com.mz.game.packguard.InstallPermissionHelper
import java.io.File

/** 下载任务的本地文件：清理、完成后校验、打开或安装。 */
object DownloadFileHelper {

    /**
     * Removes the file, its publish temp file, the part markers of [threadCount] parts, the task's
     * UI hint and, once empty, the task folder.
     */
    fun deleteDownloadArtifacts(taskId: String, file: File, threadCount: Int) {
        file.delete()
        File(file.parentFile, "${file.name}.publishing").delete()
        for (index in 0 until threadCount.coerceAtLeast(1)) {
            DownloadPaths.resolvePartFile(file, index).delete()
        }
        DownloadPaths.cleanupAllPartMarkers(file)
        DownloadUiHints.clear(taskId)
        DownloadPaths.tryDeleteEmptyTaskDir(file)
    }

    fun verifyCompletedTask(file: File, task: DownloadTaskEntity): Boolean =
        file.exists() && DownloadIntegrity.verifyFile(file, task.fileSize, task.fileHash).isSuccess

    /** APKs go to the system installer; other files to any app that views their type. */
    fun openFile(context: Context, file: File): Result<Unit> {
        if (!file.exists()) return Result.failure(IllegalStateException("文件不存在，请重新下载"))
        if (SoftwarePlatform.isApkFileName(file.name)) {
            return InstallPermissionHelper.installApk(context, file)
        }
        return runCatching {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension.lowercase())
                ?: "application/octet-stream"
            val view = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, type)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(Intent.createChooser(view, "打开方式").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: ActivityNotFoundException) {
                error("没有可打开此文件的应用")
            }
        }
    }
}
