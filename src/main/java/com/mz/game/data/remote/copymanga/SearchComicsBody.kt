/*
 * Searches comics by keyword through getJson rather than a preferred base, and returns one parsed
 * page at the given offset.
 */
package com.mz.game.data.remote.copymanga

internal suspend fun searchComicsBody(keyword: String, limit: Int, offset: Int): CopyMangaWorksPage {
    val response = CopyMangaClient.getJson("/api/v3/search/comic", mapOf(
        "q" to keyword,
        "limit" to limit.toString(),
        "offset" to offset.toString(),
        "platform" to "3"
    ))
    return CopyMangaClient.parseWorksPage(response, offset, limit)
}
