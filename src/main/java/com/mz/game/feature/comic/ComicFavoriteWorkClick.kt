package com.mz.game.feature.comic

import com.mz.game.data.local.entity.ComicFavoriteEntity
import com.mz.game.data.remote.dto.ComicWorkDto

/**
 * Rebuilds a ComicWorkDto from a stored favorite, so opening a favorite goes through the same
 * onWorkClick path as a listed work.
 */
private class ComicFavoriteWorkClick(
    private val onWorkClick: (ComicWorkDto) -> Unit,
    private val favorite: ComicFavoriteEntity,
) : () -> Unit {
    override fun invoke() {
        onWorkClick(
            favorite.run {
                ComicWorkDto(
                    title = title,
                    coverUrl = coverUrl,
                    categoryTitle = categoryTitle,
                    updatedAt = updatedAt,
                    workId = workId,
                    author = author,
                )
            },
        )
    }
}
