/*
 * Resolves a hot-post file's download URL and copies it to the clipboard, keeping the file id in
 * downloadingFileIds while the call runs.
 */
package com.mz.game.feature.hot

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mz.game.data.remote.dto.HotPostFileDto
import com.mz.game.download.AppDownloadManager
import com.mz.game.download.downloadUserMessage
import com.mz.game.utils.showErrorToast

internal suspend fun copyFileDownloadLink(
    downloadingFileIds: SnapshotStateList<String>,
    file: HotPostFileDto,
    context: Context
) {
    // The id is added only when absent, so the list holds no duplicates, but the finally removes
    // it even if another caller had marked it first.
    if (!downloadingFileIds.contains(file.id)) {
        downloadingFileIds.add(file.id)
    }
    try {
        // On success the URL goes to the clipboard under the label download_url and a short toast
        // is shown; on failure an error toast is built from downloadUserMessage.
        AppDownloadManager.resolveHotFileDownloadUrl(
            file.id,
            "standard",
            file.downloadUrl
        ).fold(
            onSuccess = { url ->
                val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(ClipData.newPlainText("download_url", url))
                Toast.makeText(context, "下载链接已复制", Toast.LENGTH_SHORT).show()
            },
            onFailure = { error ->
                showErrorToast(context, IllegalStateException(error.downloadUserMessage()), "复制链接失败")
            }
        )
    } finally {
        downloadingFileIds.remove(file.id)
    }
}
