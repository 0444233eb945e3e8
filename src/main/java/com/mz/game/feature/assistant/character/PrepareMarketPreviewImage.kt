/*
 * Passes the context and preview Uri straight to ImageUploadPreparer.prepareMarketPreview and
 * returns its prepared image, or null, unchanged.
 */
package com.mz.game.feature.assistant.character

import android.content.Context
import android.net.Uri
import com.mz.game.utils.ImageUploadPreparer

suspend fun prepareMarketPreview(
    context: Context,
    previewUri: Uri
): ImageUploadPreparer.PreparedImage? {
    return ImageUploadPreparer.prepareMarketPreview(context, previewUri)
}
