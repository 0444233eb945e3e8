/*
 * Requests one page of books from the first book API base and parses it with the same offset and
 * limit.
 */
package com.mz.game.data.remote.copymanga

internal suspend fun CopyMangaClient.fetchBooks(limit: Int, offset: Int): CopyMangaWorksPage {
    val root = requestWithPreferredBase(
        BOOK_API_BASES.first(),
        "/api/v3/books",
        mapOf(
            "limit" to limit.toString(),
            "offset" to offset.toString(),
            "platform" to "3"
        )
    )
    return parseWorksPage(root, offset, limit)
}
