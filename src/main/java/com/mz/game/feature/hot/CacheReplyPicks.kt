/*
 * Caches at most slotCount picked images; any pick whose cacheUri call returns null is dropped, so
 * the result may be shorter.
 */
package com.mz.game.feature.hot

import android.content.Context
import android.net.Uri
import com.mz.game.utils.ImageUploadPreparer

internal fun cacheReplyPicks(uris: List<Uri>, slotCount: Int, context: Context): List<Uri> {
    return uris.take(slotCount).mapNotNull { uri ->
        ImageUploadPreparer.cacheUri(context, uri, "reply_pick_")
    }
}
