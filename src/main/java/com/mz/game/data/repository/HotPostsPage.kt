/*
 * One page of hot post DTOs, with the total, a more-pages flag and the page number.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.HotPostDto

data class HotPostsPage(
    val items: List<HotPostDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int,
)
