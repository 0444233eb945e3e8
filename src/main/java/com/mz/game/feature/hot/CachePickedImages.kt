/*
 * Caches the picked image URIs for upload under a hot_pick_ prefix.
 */
package com.mz.game.feature.hot

import android.content.Context
import android.net.Uri

import com.mz.game.utils.ImageUploadPreparer

internal fun cachePickedImages(
    uris: List<Uri>,
    remaining: Int,
    context: Context
): List<Uri> {
    // The limit applies before caching, so failures are not backfilled: 5 URIs with remaining 2
    // and one failure yield 1.
    return uris
        .take(remaining)
        .mapNotNull { uri -> ImageUploadPreparer.cacheUri(context, uri, "hot_pick_") }
}
