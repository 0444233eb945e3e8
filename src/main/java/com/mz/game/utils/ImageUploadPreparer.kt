package com.mz.game.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlin.math.max

/**
 * 图片上传前的准备：读取相册 Uri、按边长压缩、写入缓存文件。
 *
 * 上传页、热点发帖/回复、我的（头像/背景）和 AI 人设都经这里处理图片：
 * GIF 原样保留（保住动图），其余图片按最长边缩放后转成 JPEG。
 * 读取或解码失败时返回 null，由调用方提示用户。
 */
object ImageUploadPreparer {

    /** 普通上传图（上传页、热点）的最长边。 */
    private const val MAX_SIDE = 1920

    /** 人设市场预览图的最长边。 */
    private const val MARKET_PREVIEW_MAX_SIDE = 1280

    /** 人设头像的最长边。 */
    private const val AVATAR_MAX_SIDE = 512

    private const val JPEG_QUALITY = 85

    /**
     * 已准备好的待上传图片。[file] 是缓存目录中的临时文件，上传后由调用方删除。
     */
    data class PreparedImage(
        val file: File,
        val mimeType: String,
        val originalName: String? = null,
    ) {
        /**
         * 上传用文件名：原文件名（去掉扩展名）加上与 [mimeType] 相符的扩展名；
         * 没有原文件名时用 [fallback] 的主名。例如 "IMG_01.png" 转成 JPEG 后为 "IMG_01.jpg"。
         */
        fun preferredFileName(fallback: String): String {
            val ext = if (mimeType == "image/gif") "gif" else "jpg"
            val base = originalName?.substringBeforeLast('.')?.trim()?.takeIf { it.isNotEmpty() }
                ?: fallback.substringBeforeLast('.').ifBlank { "image" }
            return "$base.$ext"
        }
    }

    /** 上传页与热点图片：最长边 1920。 */
    fun prepare(context: Context, uri: Uri): PreparedImage? =
        prepareScaled(context, uri, MAX_SIDE, "upload_")

    /** 人设市场卡片预览图：最长边 1280。 */
    fun prepareMarketPreview(context: Context, uri: Uri): PreparedImage? =
        prepareScaled(context, uri, MARKET_PREVIEW_MAX_SIDE, "market_preview_")

    /** 人设头像：最长边 512。 */
    fun prepareCharacterAvatar(context: Context, uri: Uri, cachePrefix: String = "ai_avatar_"): PreparedImage? =
        prepareScaled(context, uri, AVATAR_MAX_SIDE, cachePrefix)

    /**
     * 把 [uri] 的内容原样复制到缓存目录，返回指向副本的 file Uri。
     * 相册授权只在回调期间有效，先复制一份，后续上传读副本即可。失败返回 null。
     */
    fun cacheUri(context: Context, uri: Uri, cachePrefix: String): Uri? = runCatching {
        val target = File.createTempFile(cachePrefix, ".img", context.cacheDir)
        val copied = context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
        if (copied == null || copied <= 0L) {
            target.delete()
            null
        } else {
            Uri.fromFile(target)
        }
    }.getOrNull()

    private fun prepareScaled(context: Context, uri: Uri, maxSide: Int, prefix: String): PreparedImage? = runCatching {
        val resolver = context.contentResolver
        val name = displayName(context, uri)
        // Copies made by cacheUri carry no type or extension, so the GIF header is checked too.
        val isGif = resolver.getType(uri) == "image/gif" ||
            name?.endsWith(".gif", ignoreCase = true) == true ||
            resolver.openInputStream(uri)?.use { ByteArray(4).let { head -> it.read(head); String(head, Charsets.ISO_8859_1) } } == "GIF8"
        if (isGif) {
            val target = File.createTempFile(prefix, ".gif", context.cacheDir)
            resolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } }
                ?: return null
            return PreparedImage(target, "image/gif", name)
        }
        // First pass reads only the size, so a large photo is decoded at a reduced sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns null by design; an unreadable Uri fails at the full decode below.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        val longest = max(decoded.width, decoded.height)
        val scaled = if (longest > maxSide) {
            val ratio = maxSide.toFloat() / longest
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * ratio).toInt().coerceAtLeast(1),
                (decoded.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            decoded
        }
        val target = File.createTempFile(prefix, ".jpg", context.cacheDir)
        target.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        if (scaled !== decoded) scaled.recycle()
        decoded.recycle()
        if (target.length() <= 0L) {
            target.delete()
            return null
        }
        PreparedImage(target, "image/jpeg", name)
    }.getOrNull()

    /** content:// 取显示名，file:// 取文件名；都取不到时为 null。 */
    private fun displayName(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.lastPathSegment
        return runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull()
    }
}
