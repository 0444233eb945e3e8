/*
 * Draws the direct node row for items[index], where index must be in range. Selectability and the
 * fastest mark come from the probe speed, and a tap passes the result to onNodeSelected.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mz.game.data.remote.comic.ComicNodeProbeResult
import com.mz.game.data.remote.comic.ComicNodeSpeed

internal class NodeItemContent(
    private val items: List<ComicNodeProbeResult>,
    private val fastestDirectHost: String,
    private val onNodeSelected: (ComicNodeProbeResult) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val result = items[index]
        // A host match is not enough: a node still Probing or Unavailable never gets the fastest
        // mark.
        val isFastestDirect = result.candidate.host == fastestDirectHost &&
            result.speed != ComicNodeSpeed.Unavailable &&
            result.speed != ComicNodeSpeed.Probing
        val selectable = result.speed != ComicNodeSpeed.Unavailable &&
            result.speed != ComicNodeSpeed.Probing
        ComicDirectNodeRow(
            result = result,
            isFastestDirect = isFastestDirect,
            selectable = selectable,
            onClick = { onNodeSelected(result) },
        )
    }
}
