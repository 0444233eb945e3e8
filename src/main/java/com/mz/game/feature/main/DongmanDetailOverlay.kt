package com.mz.game.feature.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.repository.DongmanFavoriteRepository
import com.mz.game.feature.comic.aggregation.DongmanDetailScreen
import com.mz.game.feature.comic.aggregation.DongmanNav

@Composable
internal fun AnimatedVisibilityScope.DongmanDetailOverlay(
    dongmanOverlayNav: MutableState<DongmanNav?>,
    dongmanFavoriteRepository: DongmanFavoriteRepository,
    dongmanRecommendations: MutableState<List<DongmanVideoItem>>,
) {
    val detail = dongmanOverlayNav.value as? DongmanNav.Detail
    if (detail != null) {
        DongmanDetailScreen(
            id = detail.id,
            title = detail.title,
            onBack = {
                dongmanOverlayNav.value = null
            },
            onOpenDongman = { item ->
                dongmanOverlayNav.value =
                    DongmanNav.Detail(item.id, item.name)
            },
            recommendations = dongmanRecommendations.value,
            modifier = Modifier.Companion.fillMaxSize(),
            repository = dongmanFavoriteRepository,
        )
    }
}
