/*
 * Caches picked images off the main thread, then queues each one for upload, or shows a short
 * toast when none could be cached.
 */
package com.mz.game.feature.hot

import android.content.Context
import android.net.Uri
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

internal suspend fun queuePickedImages(
    context: Context,
    uris: List<Uri>,
    remaining: Int,
    imageUploadQueue: Channel<Uri>
) {
    // Caching runs on the IO dispatcher, and the Toast below runs back on the caller's context.
    val cachedUris = withContext(Dispatchers.IO) {
        cachePickedImages(
            uris = uris,
            remaining = remaining,
            context = context
        )
    }
    if (cachedUris.isEmpty()) {
        Toast.makeText(context, "无法读取所选图片，请重试", Toast.LENGTH_SHORT).show()
        return
    }
    // send suspends while the channel is full.
    cachedUris.forEach { uri -> imageUploadQueue.send(uri) }
}
