/*
 * One page of external resource items, with the total count, a more-pages flag and the page
 * number.
 */
package com.mz.game.data.repository

import com.mz.game.domain.model.ExternalResourceDisplayItem

data class ExternalResourceListPage(
    val items: List<ExternalResourceDisplayItem>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int,
)
