/*
 * Cacheable snapshot of one page of a user's relation items; toPage passes items, total, hasMore
 * and page straight into UserRelationPage.
 */
package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.UserRelationItemDto
import com.mz.game.data.repository.UserRelationPage

data class CachedUserRelationPayload(
    val items: List<UserRelationItemDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int
) {
    fun toPage(): UserRelationPage = UserRelationPage(items, total, hasMore, page)
}
