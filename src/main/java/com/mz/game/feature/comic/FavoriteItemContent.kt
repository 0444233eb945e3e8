/*
 * Draws one saved favorite in a lazy grid. It copies the stored ComicFavoriteEntity into a
 * ComicWorkDto so favorites reuse the same ComicWorkCard as remote works.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mz.game.data.local.entity.ComicFavoriteEntity
import com.mz.game.data.remote.dto.ComicWorkDto

private class FavoriteItemContent(
    private val items: List<ComicFavoriteEntity>,
    private val onWorkClick: (ComicFavoriteEntity) -> Unit,
) : LazyGridItemContent {
    @Composable
    override fun LazyGridItemScope.invoke(index: Int) {
        val entity = items[index]
        // The entity's categoryTitle fills the dto's category field, and the dto is rebuilt on
        // every composition.
        val dto =
            ComicWorkDto(
                workId = entity.workId,
                title = entity.title,
                author = entity.author,
                coverUrl = entity.coverUrl,
                updatedAt = entity.updatedAt,
                category = entity.categoryTitle,
            )
        // Keyed on both the callback and the entity, so the click lambda stays the same instance
        // until either of them changes.
        val onClick = remember(onWorkClick, entity) { { onWorkClick(entity) } }
        ComicWorkCard(dto = dto, onClick = onClick)
    }
}
