/*
 * Disposal result for the playback engine: on dispose it detaches the given listener and then
 * releases the player, in that order.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.runtime.DisposableEffectResult

internal class DongmanPlayerDisposable(
    private val player: DongmanPlaybackEngine,
    private val listener: DongmanPlaybackEngine.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
