/*
 * Copies each emitted favorites list into a Compose MutableState, so collecting a favorites flow
 * with this keeps that state at the latest list.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.runtime.MutableState

import com.mz.game.data.local.entity.DongmanFavoriteEntity

import kotlinx.coroutines.flow.FlowCollector

internal class DongmanHubFavoritesCollector(
    private val favoritesState: MutableState<List<DongmanFavoriteEntity>>,
) : FlowCollector<List<DongmanFavoriteEntity>> {
    override suspend fun emit(items: List<DongmanFavoriteEntity>) {
        favoritesState.value = items
    }
}
