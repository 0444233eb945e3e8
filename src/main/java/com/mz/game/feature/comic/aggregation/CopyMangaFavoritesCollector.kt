/*
 * Copies every list that a flow emits into a Compose MutableState, so any composable reading that
 * state redraws with the newest favorites.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.runtime.MutableState
import com.mz.game.data.local.entity.CopyMangaFavoriteEntity
import kotlinx.coroutines.flow.FlowCollector

private class CopyMangaFavoritesCollector(
    private val favorites: MutableState<List<CopyMangaFavoriteEntity>>
) : FlowCollector<List<CopyMangaFavoriteEntity>> {
    override suspend fun emit(value: List<CopyMangaFavoriteEntity>) {
        favorites.value = value
    }
}
