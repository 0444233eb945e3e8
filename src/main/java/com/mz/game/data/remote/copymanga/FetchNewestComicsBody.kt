package com.mz.game.data.remote.copymanga

internal suspend fun fetchNewestComicsBody(limit: Int, offset: Int): CopyMangaWorksPage {
    val params = mapOf("limit" to limit.toString(), "offset" to offset.toString(), "platform" to "3")
    // Endpoints tried in order until one returns a non-empty page, or any page when paging past the start
    val attempts = listOf(
        "/api/v3/comics" to CopyMangaClient.API_BASES.first(),
        "/api/v3/ranks" to CopyMangaClient.API_BASES.first(),
        "/api/v3/update/newest" to CopyMangaClient.API_BASES.first()
    )
    // Holds only the most recent failure; an endpoint that returns an empty page neither throws
    // nor clears it.
    var lastError: Exception? = null
    for ((path, baseUrl) in attempts) {
        try {
            val response = CopyMangaClient.requestWithPreferredBase(baseUrl, path, params)
            val page = CopyMangaClient.parseWorksPage(response, offset, limit)
            if (page.items.isNotEmpty() || offset > 0) return page
        } catch (error: Exception) {
            lastError = error
        }
    }
    // Reached when every endpoint failed, or at offset 0 returned no items; empty responses
    // without errors raise the fallback message.
    throw lastError ?: IllegalStateException("暂无漫画数据")
}
