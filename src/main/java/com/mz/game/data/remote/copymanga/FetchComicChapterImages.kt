/*
 * Loads a comic chapter's title and sorted image list by trying every API base with the chapter
 * endpoint, then the chapter2 endpoint. The first response that parses is returned at once. Any
 * exception, including one from a missing results or chapter object, moves on to the next attempt.
 */
package com.mz.game.data.remote.copymanga

internal suspend fun CopyMangaClient.fetchComicChapterImages(pathWord: String, chapterUuid: String): CopyMangaChapterRead {
    var lastError: Exception? = null
    API_BASES.forEach { apiBase ->
        listOf("chapter", "chapter2").forEach { endpoint ->
            try {
                val root = requestWithPreferredBase(
                    apiBase,
                    "/api/v3/comic/$pathWord/$endpoint/$chapterUuid",
                    mapOf("in_mainland" to "true", "platform" to "3")
                )
                val chapter = root.getAsJsonObject("results").getAsJsonObject("chapter")
                val title = chapter.stringOrEmpty("name")
                val images = sortChapterImages(chapter)
                return CopyMangaChapterRead(title, images)
            } catch (e: Exception) {
                lastError = e
            }
        }
    }

    // Every failed attempt records its exception, so this message is reached only when API_BASES
    // is empty.
    throw lastError ?: IllegalStateException("无法加载章节图片")
}
