/*
 * Copies each emitted favorites list into a Compose MutableState, replacing the previous list
 * wholesale so that readers of that state recompose.
 */
package com.mz.game.feature.comic

import androidx.compose.runtime.MutableState
import com.mz.game.data.local.entity.ComicFavoriteEntity
import kotlinx.coroutines.flow.FlowCollector

/** 监听收藏列表并同步到本地状态，供 Screen 作为 Collector 使用。 */
internal class FavoritesCollector(
    private val favorites: MutableState<List<ComicFavoriteEntity>>
) : FlowCollector<List<ComicFavoriteEntity>> {
    override suspend fun emit(value: List<ComicFavoriteEntity>) {
        favorites.value = value
    }
}
