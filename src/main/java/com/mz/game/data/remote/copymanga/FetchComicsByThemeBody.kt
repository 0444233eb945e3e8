/*
 * Fetches one page of comics in a theme, most recently updated first, from the first API base, and
 * parses it with the caller's offset and limit.
 */
package com.mz.game.data.remote.copymanga

internal suspend fun fetchComicsByThemeBody(themePathWord: String, limit: Int, offset: Int): CopyMangaWorksPage {
    val response = CopyMangaClient.requestWithPreferredBase(CopyMangaClient.API_BASES.first(), "/api/v3/comics", mapOf(
        "theme" to themePathWord,
        "limit" to limit.toString(),
        "offset" to offset.toString(),
        "ordering" to "-datetime_updated",
        "platform" to "3"
    ))
    val page = CopyMangaClient.parseWorksPage(response, offset, limit)
    return page
}
