/*
 * Cacheable snapshot of one page of a user's files; toPage copies the three fields, with no page
 * number, into UserFilesPage.
 */
package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.UserFileDto
import com.mz.game.data.repository.UserFilesPage

data class CachedUserFilesPayload(
    val files: List<UserFileDto>,
    val total: Int,
    val hasMore: Boolean
) {
    fun toPage(): UserFilesPage = UserFilesPage(files, total, hasMore)
}
