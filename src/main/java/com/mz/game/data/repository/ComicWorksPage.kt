/*
 * Holds one fetched page of comic works, with totals and continuation flags.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.ComicWorkDto

data class ComicWorksPage(
    val items: List<ComicWorkDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int,
    val redirectAlbumId: Long? = null
)
