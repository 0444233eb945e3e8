/*
 * Forwards the tab, filter ids, query, page and limit unchanged to loadPostsPage, with no caching
 * or checks here, and returns its payload as is.
 */
package com.mz.game.data.repository

import com.mz.game.data.local.cache.CachedHotPostsPayload

private suspend fun HotPostRepository.fetchPostsPageResult(
    tab: String,
    normalizedType: String?,
    normalizedSoftwareId: String?,
    normalizedUserId: String?,
    normalizedTopicId: String?,
    normalizedQuery: String?,
    page: Int,
    limit: Int,
): CachedHotPostsPayload {
    return loadPostsPage(
        tab,
        normalizedType,
        normalizedSoftwareId,
        normalizedUserId,
        normalizedTopicId,
        normalizedQuery,
        page,
        limit,
    )
}
