/*
 * Passes every argument unchanged to refreshHome, which gives the home tab screen a named refresh
 * entry point.
 */
package com.mz.game.feature.home

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.mz.game.data.repository.SoftwareRepository

internal suspend fun refreshHomeTab(
    state: HomeTabState,
    repository: SoftwareRepository,
    browseAllowed: Boolean,
    context: Context,
    refreshing: MutableState<Boolean>,
    marketRefreshTick: MutableIntState,
) {
    // Because this function suspends, the caller waits here until refreshHome returns.
    refreshHome(
        state = state,
        repository = repository,
        browseAllowed = browseAllowed,
        context = context,
        refreshing = refreshing,
        marketRefreshTick = marketRefreshTick,
    )
}
