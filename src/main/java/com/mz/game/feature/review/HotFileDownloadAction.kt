/*
 * Queues one hot-post attachment for download as a suspend callback, putting the file id into
 * shared Compose state while the enqueue call runs. A toast reports that the download started; on
 * failure the error's user message is shown as an error toast instead.
 */
package com.mz.game.feature.review

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.ReviewHotFileDto
import com.mz.game.download.AppDownloadManager
import com.mz.game.download.downloadUserMessage
import com.mz.game.utils.showErrorToast

internal class HotFileDownloadAction(
    private val file: ReviewHotFileDto,
    private val downloadingFileId: MutableState<String?>,
    private val context: Context,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // This is set before the try, so the finally below clears it even if enqueueing throws.
        downloadingFileId.value = file.id
        try {
            // A null or blank name falls back to "附件_" plus the id, so id "42" becomes "附件_42". A
            // null size is sent as 0.
            val fileName = file.fileName ?: ""
            val r =
                AppDownloadManager.enqueueHotPostFile(
                    fileId = file.id,
                    fileName = if (fileName.isBlank()) "附件_" + file.id else fileName,
                    fileSize = file.fileSize ?: 0L,
                    directUrl = file.downloadUrl,
                )
            r
                .onSuccess {
                    Toast.makeText(context, "附件下载已开始", Toast.LENGTH_SHORT).show()
                }.onFailure { e ->
                    showErrorToast(context, IllegalStateException(e.downloadUserMessage()), null)
                }
        } finally {
            downloadingFileId.value = null
        }
    }
}
