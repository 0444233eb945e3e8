package com.mz.game.feature.hot

import android.content.Context
import android.net.Uri

import com.mz.game.utils.ImageUploadPreparer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Image preparation runs off the calling coroutine's context.
private suspend fun prepareUpload(
    context: Context,
    uri: Uri
): ImageUploadPreparer.PreparedImage = withContext(Dispatchers.IO) {
    // Any exception from prepare is rethrown to the caller after withContext switches back.
    ImageUploadPreparer.prepare(context, uri)
}
