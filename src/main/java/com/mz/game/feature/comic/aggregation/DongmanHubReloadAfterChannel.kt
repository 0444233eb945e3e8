/*
 * Reloads the list for the selected channel with the current applied keyword, always forwarding
 * useLoading = true so the loading state shows.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context

import com.mz.game.data.repository.DongmanRepository

internal suspend fun dongmanHubReloadAfterChannel(
    state: DongmanHubState,
    appliedKeyword: String,
    repository: DongmanRepository,
    context: Context,
    selectedChannelId: Int,
) {
    dongmanHubReloadList(
        state,
        appliedKeyword,
        repository,
        context,
        selectedChannelId,
        useLoading = true,
    )
}
