/*
 * Loads a novel chapter's title and paragraphs by trying endpoints in turn until one yields
 * non-empty text. It first asks each book API base for the volume record and, when that record has
 * a text-file address, downloads the file and splits it into paragraphs. Failing that, it walks
 * every book and general base, four endpoint names and two path shapes per name, parsing
 * paragraphs from each result. Each exception is remembered, and the last one is rethrown when
 * nothing succeeds.
 */
package com.mz.game.data.remote.copymanga

internal suspend fun CopyMangaClient.fetchBookChapterText(pathWord: String, chapterUuid: String): CopyNovelChapterRead {
    val params = mapOf("in_mainland" to "true", "platform" to "3")
    var lastError: Exception? = null

    // Prefer the volume's downloadable text file, then fall back to the chapter endpoints.
    for (apiBase in BOOK_API_BASES) {
        // A blank txt_addr or an empty paragraph list falls through to the next base without
        // recording an error.
        runCatching {
            val results = requestWithPreferredBase(apiBase, "/api/v3/book/$pathWord/volume/$chapterUuid", params)
                .getAsJsonObject("results")
            val volume = results.getAsJsonObject("volume")
            val txtAddr = volume.stringOrEmpty("txt_addr")
            if (txtAddr.isNotBlank()) {
                val paragraphs = parseNovelPlainText(downloadNovelTextFile(txtAddr))
                if (paragraphs.isNotEmpty()) {
                    return CopyNovelChapterRead(
                        volume.stringOrEmpty("name"),
                        paragraphs
                    )
                }
            }
        }.onFailure { e ->
            lastError = e as? Exception ?: Exception(e.message)
        }
    }

    val chapterParams = mapOf("in_mainland" to "true", "platform" to "3")

    for (apiBase in BOOK_API_BASES + API_BASES) {
        for (endpoint in listOf("chapter2", "chapter", "chapter2download", "chapterdownload")) {
            val pathVariants = listOf(
                "/api/v3/book/$pathWord/$endpoint/$chapterUuid",
                "/api/v3/book/$pathWord/group/default/$endpoint/$chapterUuid"
            )
            for (path in pathVariants) {
                try {
                    val responseRoot = requestWithPreferredBase(apiBase, path, chapterParams)
                    val root = responseRoot.getAsJsonObject("results")
                    // Some responses nest the text under chapter; otherwise the results object
                    // itself is parsed.
                    val chapter = root.getAsJsonObject("chapter") ?: root
                    val paragraphs = parseNovelParagraphs(chapter)
                    if (paragraphs.isNotEmpty()) {
                        return CopyNovelChapterRead(
                            chapter.stringOrEmpty("name"),
                            paragraphs
                        )
                    }
                } catch (e: Exception) {
                    lastError = e
                }
            }
        }
    }

    // The generic message is used only when no attempt threw; empty results alone never set
    // lastError.
    throw lastError ?: IllegalStateException("无法加载小说正文，请稍后重试")
}
