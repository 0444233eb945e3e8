/*
 * Copies an attachment from a content Uri into a subfolder of the app cache, prepares cache paths
 * for camera shots, and guesses MIME types from file extensions. copyUri looks up the display
 * name, sanitizes it and adds a prefix and timestamp, then streams the bytes and rejects an empty
 * result. cameraFile only builds a path and does not create the file. The object keeps no state
 * between calls.
 */
package com.mz.game.feature.assistant.media

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

/**
 * 把图片 / 音频 / 相机照片落地到 app 的私有缓存，并返回对应的 File。
 */
object AttachmentIo {

    /** 从系统相册 / 相机等内容 Uri 复制一份到 cache，返回落地文件。 */
    fun copyUri(context: Context, uri: Uri, prefix: String, fallbackName: String): File {
        val dir = File(context.cacheDir, "ai_media").apply { mkdirs() }
        // A failed query, a missing row or a blank name all fall back to fallbackName.
        val name = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
        }.getOrNull().orEmpty().ifBlank { fallbackName }
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
        // underscore, for example "my photo(1).jpg" becomes "my_photo_1_.jpg".
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val target = File(dir, "${prefix}_${System.currentTimeMillis()}_$safe")
        context.contentResolver.openInputStream(uri).use { input ->
            checkNotNull(input) { "无法读取附件" }
            FileOutputStream(target).use { output -> input.copyTo(output) }
        }
        // An empty copy throws IllegalStateException, so callers never get a zero-length file
        // back.
        check(target.length() > 0) { "附件是空的" }
        return target
    }

    /** 给相机拍照准备一个落地 jpg 文件。 */
    fun cameraFile(context: Context): File {
        val dir = File(context.cacheDir, "ai_camera").apply { mkdirs() }
        return File(dir, "shot_${System.currentTimeMillis()}.jpg")
    }

    /**
     * Uses the lowercased text after the last dot, so "A.PNG" gives image/png, while a name with
     * no dot or an unknown extension gives image/jpeg.
     */
    fun guessImageMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        else -> "image/jpeg"
    }

    /**
     * Any unlisted or missing extension defaults to audio/mpeg.
     */
    fun guessAudioMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "m4a", "aac" -> "audio/mp4"
        "wav" -> "audio/wav"
        "ogg" -> "audio/ogg"
        "webm" -> "audio/webm"
        else -> "audio/mpeg"
    }
}
