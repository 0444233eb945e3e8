/*
 * Cacheable snapshot of one page of a user's profile comments; toPage passes all four fields
 * unchanged into UserCommentsPage.
 */
package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.UserProfileCommentDto
import com.mz.game.data.repository.UserCommentsPage

data class CachedUserCommentsPayload(
    val items: List<UserProfileCommentDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int
) {
    fun toPage(): UserCommentsPage = UserCommentsPage(items, total, hasMore, page)
}
