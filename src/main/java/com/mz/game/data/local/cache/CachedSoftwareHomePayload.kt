/*
 * Keeps the four software home sections as raw list DTOs and builds display sections from them
 * each time the payload is read.
 */
package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.SoftwareListItemDto
import com.mz.game.data.repository.SoftwareHomeSections
import com.mz.game.domain.model.SoftwareDisplayItem

data class CachedSoftwareHomePayload(
    val pinned: List<SoftwareListItemDto>,
    val mostLiked: List<SoftwareListItemDto>,
    val topRated: List<SoftwareListItemDto>,
    val latest: List<SoftwareListItemDto>,
) {
    /**
     * Each section is mapped item by item with fromListItem and then passed through publiclyListed
     * on its own, so that step runs on every read of the stored DTOs rather than once when they
     * are saved.
     */
    fun toSections(): SoftwareHomeSections = SoftwareHomeSections(
        pinned = SoftwareDisplayItem.publiclyListed(pinned.map { SoftwareDisplayItem.fromListItem(it) }),
        mostLiked = SoftwareDisplayItem.publiclyListed(mostLiked.map { SoftwareDisplayItem.fromListItem(it) }),
        topRated = SoftwareDisplayItem.publiclyListed(topRated.map { SoftwareDisplayItem.fromListItem(it) }),
        latest = SoftwareDisplayItem.publiclyListed(latest.map { SoftwareDisplayItem.fromListItem(it) }),
    )
}
