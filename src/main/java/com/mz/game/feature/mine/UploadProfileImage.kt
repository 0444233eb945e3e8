package com.mz.game.feature.mine

import android.content.Context
import android.net.Uri
import com.mz.game.data.local.entity.UserEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies [imageUri] to [cacheName] in the cache folder and hands the file, its MIME type and name
 * to [uploadBlock]. Returns the updated user, or null when the image can't be read or the upload
 * fails. The copy is deleted afterwards.
 */
internal suspend fun uploadProfileImage(
    context: Context,
    imageUri: Uri,
    cacheName: String,
    uploadBlock: suspend (file: File, mimeType: String, fileName: String) -> Result<UserEntity>,
): UserEntity? {
    val file = withContext(Dispatchers.IO) {
        runCatching {
            val target = File(context.cacheDir, cacheName)
            val input = context.contentResolver.openInputStream(imageUri) ?: return@runCatching null
            input.use { source -> target.outputStream().use { source.copyTo(it) } }
            target
        }.getOrNull()
    } ?: return null
    val mimeType = context.contentResolver.getType(imageUri) ?: "image/jpeg"
    return try {
        uploadBlock(file, mimeType, cacheName).getOrNull()
    } finally {
        withContext(Dispatchers.IO) { file.delete() }
    }
}
