/*
 * Shows the Dongman hub full-screen, with the tab's visibility driving its isActive flag. A tapped
 * anime item is forwarded to onOpenDongmanDetail together with a list of items.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.repository.DongmanFavoriteRepository
import com.mz.game.feature.comic.aggregation.DongmanHubScreen
import com.mz.game.feature.comic.aggregation.DongmanHubState

@Composable
internal fun comicTabDongmanContent(
    dongmanHubState: DongmanHubState,
    tabVisible: Boolean,
    onOpenDongmanDetail: (DongmanVideoItem, List<DongmanVideoItem>) -> Unit,
    dongmanFavoriteRepository: DongmanFavoriteRepository,
) {
    // The click's second argument is discarded. The list handed on is read from
    // dongmanHubState.cacheFor() at tap time, so it holds whatever that cache contains at that
    // moment.
    DongmanHubScreen(
        state = dongmanHubState,
        isActive = tabVisible,
        onAnimeItemClick = { item, _ -> onOpenDongmanDetail(item, dongmanHubState.cacheFor().items) },
        favoriteRepository = dongmanFavoriteRepository,
        modifier = Modifier.fillMaxSize(),
    )
}
