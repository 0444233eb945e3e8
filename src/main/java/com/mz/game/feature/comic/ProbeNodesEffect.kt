/*
 * Resets the probe state with prepareNodeProbeRestart, then starts probing again, passing true;
 * the reset comes first.
 */
package com.mz.game.feature.comic

import com.mz.game.data.repository.ComicRepository

internal suspend fun restartNodeProbing(
    state: ComicHubState,
    comicRepository: ComicRepository,
) {
    state.prepareNodeProbeRestart()
    state.startNodeProbing(comicRepository, true)
}
