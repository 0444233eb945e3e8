/*
 * Loads one page of comic works from a search keyword, a category filter, or the latest feed. A
 * keyword is first tried as an album id. If that fails, it runs a search, which can redirect to a
 * single album. Without a keyword, the setting request runs alongside the list request. Each
 * source then derives its own total and hasMore.
 */
package com.mz.game.data.remote.comic

import com.mz.game.data.repository.ComicWorksPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.fetchWorksOnIo(
    keyword: String?,
    category: String?,
    page: Int,
    sort: String,
): ComicWorksPage {
    val q = keyword?.trim().orEmpty()
    val cat = category?.trim().orEmpty()
    // Page numbers below 1 are clamped, so page 0 or -3 requests page 1.
    val pageNum = page.coerceAtLeast(1)
    val sortMode = sort.trim()
    if (q.isNotBlank()) {
        // The setting is fetched up front because search results need it when each list item is
        // mapped.
        val setting = ComicDirectClient.fetchSetting()
        val directId = ComicDirectClient.parseAlbumIdFromKeyword(q)
        if (directId != null) {
            // A failed detail fetch is swallowed, so the keyword falls through to a normal text
            // search instead of failing.
            val directDto = runCatching { ComicDirectClient.fetchWorkDetail(directId) }.getOrNull()
            if (directDto != null) {
                return ComicWorksPage(
                    listOf(ComicDirectClient.mapDetailToWorkItem(directDto)),
                    total = 1,
                    hasMore = false,
                    page = 1,
                    redirectAlbumId = directId,
                )
            }
        }
        val params = mapOf("search_query" to q, "o" to sortMode, "page" to pageNum)
        val root = ComicDirectClient.fetchComicJson("search", params)
        val payload = ComicDirectClient.normalizeWorkListPayload(root)
        val redirectId = payload.redirectAlbumId
        // The redirect is followed only when the search returned no content; any listed results
        // take priority.
        if (redirectId != null && payload.content.isEmpty()) {
            val dto = runCatching { ComicDirectClient.fetchWorkDetail(redirectId) }.getOrNull()
            return if (dto != null) {
                ComicWorksPage(
                    listOf(ComicDirectClient.mapDetailToWorkItem(dto)),
                    total = 1,
                    hasMore = false,
                    page = 1,
                    redirectAlbumId = redirectId,
                )
            } else {
                // The redirect id is still returned when its detail could not be loaded, together
                // with the requested page.
                ComicWorksPage(emptyList(), total = 0, hasMore = false, page = pageNum, redirectAlbumId = redirectId)
            }
        }
        // hasMore assumes 40 items per page: with page 2 and total 100, 80 < 100 means more pages
        // remain.
        return ComicWorksPage(
            payload.content.map { ComicDirectClient.mapWorkItem(it.asJsonObject, setting) },
            payload.total,
            pageNum * 40 < payload.total,
            page = pageNum,
        )
    }
    // Starting the setting fetch before the list request lets both run at once; it is awaited only
    // after the list arrives.
    val settingDeferred = async { ComicDirectClient.fetchSetting() }
    val root =
        if (cat.isBlank()) {
            ComicDirectClient.fetchComicJson("latest", mapOf("page" to pageNum))
        } else {
            // A blank sort falls back to "mv" for category filters only.
            ComicDirectClient.fetchComicJson("categories/filter", mapOf("c" to cat, "o" to sortMode.ifBlank { "mv" }, "page" to pageNum))
        }
    val setting = settingDeferred.await()
    val payload = ComicDirectClient.normalizeWorkListPayload(root)
    // The latest feed reports no total, so it is estimated from the page contents.
    val total =
        if (cat.isBlank()) {
            // Example: page 2 with 80 items gives 240, so more pages remain; page 3 with 30 items
            // gives 190, and paging ends because the page is not full.
            if (payload.content.size >= 80) {
                (pageNum + 1) * 80
            } else {
                (pageNum - 1) * 80 + payload.content.size
            }
        } else {
            payload.total
        }
    // The latest feed counts a full page of 80 as having more, while categories compare 40 per
    // page against the reported total.
    val hasMore = if (cat.isBlank()) payload.content.size >= 80 else pageNum * 40 < total
    return ComicWorksPage(
        payload.content.map { ComicDirectClient.mapWorkItem(it.asJsonObject, setting) },
        total,
        hasMore,
        page = pageNum,
    )
}
