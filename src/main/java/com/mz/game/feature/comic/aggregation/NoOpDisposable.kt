/*
 * Disposal result that does nothing, for effects that need no cleanup.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
