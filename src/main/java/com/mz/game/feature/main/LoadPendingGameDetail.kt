package com.mz.game.feature.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.utils.showErrorToast

internal suspend fun loadPendingGameDetail(
    softwareRepository: SoftwareRepository,
    pendingSoftwareDetailId: MutableState<String?>,
    loadingGameDetail: MutableState<Boolean>,
    selectedGame: MutableState<SoftwareDisplayItem?>,
    context: Context,
    pendingGameDetailNav: MutableState<PendingGameDetailNav?>,
) {
    // With no pending id this returns before touching the loading flag.
    val softwareId = pendingSoftwareDetailId.value ?: return
    loadingGameDetail.value = true
    try {
        softwareRepository.fetchSoftwareDetail(softwareId)
            .onSuccess { fullGame -> selectedGame.value = fullGame }
            .onFailure { error ->
                showErrorToast(context, error, "加载失败")
                // Only a failed load drops the pending navigation; success keeps it.
                pendingGameDetailNav.value = null
            }
    } finally {
        // The finally block also runs on exceptions and cancellation, so neither the flag nor the
        // pending id is left set, unless a newer id replaced this one and its own load clears them.
        if (pendingSoftwareDetailId.value == softwareId) {
            loadingGameDetail.value = false
            pendingSoftwareDetailId.value = null
        }
    }
}
