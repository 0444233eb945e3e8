/*
 * Delegates to ImageUploadPreparer.cacheUri with the fixed tag "avatar_pick_", returning its
 * nullable Uri.
 */
package com.mz.game.feature.mine

import android.content.Context
import android.net.Uri
import com.mz.game.utils.ImageUploadPreparer

suspend fun cacheAvatarUri(context: Context, uri: Uri): Uri? {
    return ImageUploadPreparer.cacheUri(context, uri, "avatar_pick_")
}
