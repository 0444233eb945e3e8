/*
 * Caches one page of the software list as raw DTOs plus its paging counters, and converts it to a
 * display page on read.
 */
package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.SoftwareListItemDto
import com.mz.game.data.repository.SoftwareListPage
import com.mz.game.domain.model.SoftwareDisplayItem

data class CachedSoftwareListPayload(
    val items: List<SoftwareListItemDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int = 1,
    val totalPages: Int = 1,
) {
    /**
     * Items go through fromListItem and publiclyListed as the home sections do, while the counters
     * are copied as stored.
     */
    fun toPage(): SoftwareListPage = SoftwareListPage(
        items = SoftwareDisplayItem.publiclyListed(items.map { SoftwareDisplayItem.fromListItem(it) }),
        total = total,
        hasMore = hasMore,
        page = page,
        totalPages = totalPages,
    )
}
