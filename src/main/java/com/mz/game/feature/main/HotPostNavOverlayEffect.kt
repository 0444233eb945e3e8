package com.mz.game.feature.main

import androidx.compose.runtime.MutableState

internal fun hotPostNavOverlayEffect(
    selectedHotPostId: MutableState<String?>,
    navOverlayStack: MutableState<List<String>>,
) {
    if (selectedHotPostId.value == null) {
        navOverlayStack.value = navOverlayStack.value.filterNot { it == "hotPost" }
    } else {
        navOverlayStack.value = navOverlayStack.value.filterNot { it == "hotPost" } + "hotPost"
    }
}
