/*
 * Caches the picks on the IO dispatcher, then sends each cached URI to the upload channel and
 * returns the number queued, or 0 after a toast when none could be cached.
 */
package com.mz.game.feature.hot

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

internal suspend fun queueImagePicks(
    context: Context,
    uris: List<Uri>,
    slotCount: Int,
    imageUploadQueue: Channel<Uri>
): Int {
    val readyUris = withContext(Dispatchers.IO) {
        cacheReplyPicks(uris, slotCount, context)
    }
    if (readyUris.isEmpty()) {
        Toast.makeText(context, "无法读取所选图片，请重试", Toast.LENGTH_SHORT).show()
        return 0
    }
    // send suspends while the channel has no room.
    readyUris.forEach { imageUploadQueue.send(it) }
    return readyUris.size
}
