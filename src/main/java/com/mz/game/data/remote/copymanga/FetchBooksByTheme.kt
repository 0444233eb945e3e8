/*
 * Requests one page of books in a theme from the first book API base, with the most recently
 * updated first through the descending datetime_updated ordering. It then parses that page using
 * the requested offset and limit.
 */
package com.mz.game.data.remote.copymanga

internal suspend fun CopyMangaClient.fetchBooksByTheme(themePathWord: String, limit: Int, offset: Int): CopyMangaWorksPage {
    val root = requestWithPreferredBase(
        BOOK_API_BASES.first(),
        "/api/v3/books",
        mapOf(
            "theme" to themePathWord,
            "limit" to limit.toString(),
            "offset" to offset.toString(),
            "ordering" to "-datetime_updated",
            "platform" to "3"
        )
    )
    return parseWorksPage(root, offset, limit)
}
