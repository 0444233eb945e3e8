/*
 * One page of software display items with a total count and paging state.
 */
package com.mz.game.data.repository

import com.mz.game.domain.model.SoftwareDisplayItem

data class SoftwareListPage(
    val items: List<SoftwareDisplayItem>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int = 1,
    val totalPages: Int = 1,
)
