/*
 * A Compose effect result whose disposal nulls the state's aggregation back handler.
 */
package com.mz.game.feature.comic

import androidx.compose.runtime.DisposableEffectResult

internal class AggregationBackHandlerDisposable(
    private val state: ComicHubState,
) : DisposableEffectResult {
    override fun dispose() {
        state.aggregationBackHandler = null
    }
}
