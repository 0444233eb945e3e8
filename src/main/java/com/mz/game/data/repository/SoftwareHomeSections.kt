/*
 * Groups four separate lists of software display items, one for each home section, and each list
 * is kept on its own.
 */
package com.mz.game.data.repository

import com.mz.game.domain.model.SoftwareDisplayItem

data class SoftwareHomeSections(
    val pinned: List<SoftwareDisplayItem>,
    val mostLiked: List<SoftwareDisplayItem>,
    val topRated: List<SoftwareDisplayItem>,
    val latest: List<SoftwareDisplayItem>
)
