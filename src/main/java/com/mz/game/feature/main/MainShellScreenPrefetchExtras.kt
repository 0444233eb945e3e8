/*
 * Wraps a HomeTabState and Context as a reusable suspend callback that runs prefetchExtras.
 */
package com.mz.game.feature.main

import android.content.Context

import com.mz.game.feature.home.HomeTabState

internal class MainShellScreenPrefetchExtras(
    private val homeTabState: HomeTabState,
    private val context: Context
) : suspend () -> Unit {
    override suspend fun invoke() {
        homeTabState.prefetchExtras(context)
    }
}
