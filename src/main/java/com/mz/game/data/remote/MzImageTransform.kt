/*
 * buildThumbnailUrl first checks isTransformable and isLikelyAnimated, then rewrites the path
 * behind a Cloudflare option segment. A null result means the caller keeps the original URL.
 */
package com.mz.game.data.remote

import android.net.Uri
import java.util.Locale

/**
 * 对主站上传图生成 Cloudflare 缩略图变换 URL（按域名启用）。
 */
object MzImageTransform {

    private val TRANSFORMABLE_HOSTS = setOf(
        "static.example",
    )

    const val LIST_THUMBNAIL_WIDTH_PX: Int = 160

    fun isTransformable(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // runCatching turns a parse failure into false instead of throwing.
        return runCatching {
            val host = Uri.parse(url.trim()).host?.lowercase(Locale.ROOT)
            host != null && host in TRANSFORMABLE_HOSTS
        }.getOrDefault(false)
    }

    /** 常见 GIF 路径或查询串，列表缩略图跳过变换以免丢失动画。 */
    fun isLikelyAnimated(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val path = url.trim().lowercase(Locale.ROOT)
        // Tests the parsed path when one exists, otherwise the whole lowercased URL.
        val pathOnly = runCatching { Uri.parse(path).path?.lowercase(Locale.ROOT) }.getOrNull()
        val check = pathOnly?.takeIf { it.isNotBlank() } ?: path
        return check.endsWith(".gif") ||
            ".gif?" in check ||
            ".gif&" in check ||
            "/gif/" in check ||
            "image/gif" in check
    }

    fun buildListThumbnailUrl(url: String): String? =
        buildThumbnailUrl(url, LIST_THUMBNAIL_WIDTH_PX)

    /**
     * @return 变换后 URL；不可变换或为 GIF 时返回 null（调用方应回退原图）。
     */
    fun buildThumbnailUrl(url: String, widthPx: Int): String? {
        if (!isTransformable(url) || isLikelyAnimated(url)) return null
        val uri = Uri.parse(url.trim())
        val path = uri.path?.trimStart('/') ?: return null
        if (path.isBlank()) return null
        // Width is clamped to 48..640, so 20 becomes 48 and 1000 becomes 640. The list thumbnail's
        // 160 passes unchanged.
        val params = "width=${widthPx.coerceIn(48, 640)},quality=62,format=auto,fit=scale-down"
        // The scheme and host are kept and the original path follows the option segment. The
        // original query string is dropped.
        return "${uri.scheme}://${uri.host}/cdn-cgi/image/$params/$path"
    }
}
