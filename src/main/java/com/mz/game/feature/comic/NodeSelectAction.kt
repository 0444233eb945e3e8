/*
 * Binds one probe result to onNodeSelected so it can serve as a no-argument action.
 */
package com.mz.game.feature.comic

import com.mz.game.data.remote.comic.ComicNodeProbeResult

private class NodeSelectAction(
    private val onNodeSelected: (ComicNodeProbeResult) -> Unit,
    private val result: ComicNodeProbeResult,
) : () -> Unit {
    override fun invoke() = onNodeSelected(result)
}
