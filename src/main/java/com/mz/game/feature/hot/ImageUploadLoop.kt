package com.mz.game.feature.hot

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mz.game.data.repository.SoftwareImageRepository
import java.io.File
import kotlinx.coroutines.channels.Channel

internal suspend fun imageUploadLoop(
    imageUploadQueue: Channel<Uri>,
    context: Context,
    uploadingImageCount: MutableIntState,
    imageRepository: SoftwareImageRepository,
    replyImages: SnapshotStateList<ReplyComposerImage>
) {
    // Runs until the channel is closed, uploading one picked image at a time in queue order.
    for (uri in imageUploadQueue) {
        // Raised when the image was picked and lowered in finally, so the count returns even if
        // the upload throws or is cancelled.
        try {
            val uploaded = uploadUri(imageRepository, context, uri)
            if (uploaded != null) replyImages.add(uploaded) else Toast.makeText(context, "图片上传失败", Toast.LENGTH_SHORT).show()
        } finally {
            uploadingImageCount.intValue -= 1
            // Non-content URIs point to local cache copies, which are no longer needed.
            try {
                // Delete errors are swallowed so one bad file cannot stop the loop.
                if (uri.scheme != "content") File(uri.path.orEmpty()).delete()
            } catch (_: Throwable) {
            }
        }
    }
}
