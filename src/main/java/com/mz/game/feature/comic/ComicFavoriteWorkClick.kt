/*
 * Wraps a favorite record as a no-argument click handler that rebuilds a ComicWorkDto from the
 * stored fields and passes it to the shared work-click callback.
 */
package com.mz.game.feature.comic

import com.mz.game.data.local.entity.ComicFavoriteEntity
import com.mz.game.data.remote.dto.ComicWorkDto

private class ComicFavoriteWorkClick(
    private val onWorkClick: (ComicWorkDto) -> Unit,
    private val favorite: ComicFavoriteEntity,
) : () -> Unit {
    override fun invoke() {
        // The dto is rebuilt on every click from the entity this instance holds.
        onWorkClick(favorite.toWorkDto())
    }
}

/** 收藏记录还原为列表项，点开收藏与点开列表作品走同一条路径。 */
internal fun ComicFavoriteEntity.toWorkDto(): ComicWorkDto =
    run {
        ComicWorkDto(
            title = title,
            coverUrl = coverUrl,
            categoryTitle = categoryTitle,
            updatedAt = updatedAt,
            id = workId,
            author = author,
        )
    }
