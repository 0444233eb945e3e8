/*
 * Builds alt text only by string matching on the image URL, with no network access or state.
 */
package com.mz.game.data.remote.comic

/**
 * 阅读器图片替代文案。
 *
 * 优先取 URL 中 .webp 的文件名，其次取去掉扩展名的文件名，都为空时用 [resolve] 的 apiAlt。
 */
object ComicImageAlt {
    fun resolve(imageUrl: String, apiAlt: String = ""): String {
        // Finds the first "/name.webp" anywhere in the URL, including the query. Example:
        // ".../p/00012.webp?x=1" gives "00012".
        val webpStem = Regex("/([^/]+)\\.webp", RegexOption.IGNORE_CASE)
            .find(imageUrl)
            ?.groupValues
            ?.getOrNull(1)
            ?.takeIf { it.isNotBlank() }
        if (webpStem != null) return webpStem

        val fileName = imageUrl.substringAfterLast('/').substringBefore('?').trim()
        if (fileName.isBlank()) return apiAlt
        val dot = fileName.lastIndexOf('.')
        // dot > 0 keeps a name that starts with a dot, such as ".hidden", whole.
        val stem = if (dot > 0) fileName.substring(0, dot) else fileName
        return stem.takeIf { it.isNotBlank() } ?: apiAlt
    }
}
