/*
 * Fills the screen with the Dongman hub, active only while the tab is visible. It passes each
 * tapped anime item, plus a list of items, to onOpenDongmanDetail.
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
internal fun comicTabDongmanListContent(
    dongmanHubState: DongmanHubState,
    tabVisible: Boolean,
    onOpenDongmanDetail: (DongmanVideoItem, List<DongmanVideoItem>) -> Unit,
    dongmanFavoriteRepository: DongmanFavoriteRepository,
) {
    // The hub's own second click value is ignored. The list comes from cacheFor().items, evaluated
    // when the tap happens rather than when this composable runs.
    DongmanHubScreen(
        state = dongmanHubState,
        isActive = tabVisible,
        onAnimeItemClick = { item, _ -> onOpenDongmanDetail(item, dongmanHubState.cacheFor().items) },
        favoriteRepository = dongmanFavoriteRepository,
        modifier = Modifier.fillMaxSize(),
    )
}
