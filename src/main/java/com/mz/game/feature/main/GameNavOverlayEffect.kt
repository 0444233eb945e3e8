package com.mz.game.feature.main

import androidx.compose.runtime.MutableState

import com.mz.game.domain.model.SoftwareDisplayItem

internal fun gameNavOverlayEffect(
    selectedGame: MutableState<SoftwareDisplayItem?>,
    loadingGameDetail: MutableState<Boolean>,
    pendingSoftwareDetailId: MutableState<String?>,
    navOverlayStack: MutableState<List<String>>,
) {
    if (selectedGame.value == null && !loadingGameDetail.value && pendingSoftwareDetailId.value == null) {
        navOverlayStack.value = navOverlayStack.value.filterNot { it == "game" }
    }
}
