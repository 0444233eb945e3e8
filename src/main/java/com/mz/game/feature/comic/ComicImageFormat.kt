package com.mz.game.feature.comic

import java.io.File
import java.net.URLDecoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 漫画页图格式判断：GIF 页保留原始字节并按动图显示，其余页解码后以 JPEG 保存。
 */
object ComicImageFormat {

    /** 地址路径以 .gif 结尾；资源代理地址看其 `url` 参数指向的原图。 */
    fun isGifUrl(url: String): Boolean {
        val path = url.substringBefore('?').substringBefore('#')
        if (path.endsWith(".gif", ignoreCase = true)) return true
        val target = url.toHttpUrlOrNull()?.queryParameter("url")
            ?: return false
        return isGifUrl(URLDecoder.decode(target, Charsets.UTF_8.name()))
    }

    /** 文件头为 `GIF8`。 */
    fun isGifFile(file: File): Boolean {
        if (!file.isFile) return false
        val head = ByteArray(4)
        val n = file.inputStream().use { it.read(head) }
        return n == 4 && String(head, Charsets.US_ASCII) == "GIF8"
    }

    /** 本地页图扩展名：GIF 为 `gif`，其余为 `jpg`。 */
    fun pageFileExtension(imageUrl: String): String = if (isGifUrl(imageUrl)) "gif" else "jpg"
}
