/*
 * Searches books by keyword through the first BOOK_API_BASES entry, unlike comic search, and
 * parses one page with the given offset and limit.
 */
package com.mz.game.data.remote.copymanga

internal suspend fun searchBooksBody(keyword: String, limit: Int, offset: Int): CopyMangaWorksPage {
    val response = CopyMangaClient.requestWithPreferredBase(CopyMangaClient.BOOK_API_BASES.first(), "/api/v3/search/books", mapOf(
        "q" to keyword,
        "limit" to limit.toString(),
        "offset" to offset.toString(),
        "platform" to "3"
    ))
    return CopyMangaClient.parseWorksPage(response, offset, limit)
}
