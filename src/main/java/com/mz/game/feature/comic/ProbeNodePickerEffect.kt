/*
 * Starts node probing through the repository whenever the tab is visible, the JMAN source is
 * selected and the node picker is open.
 */
package com.mz.game.feature.comic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.mz.game.data.repository.ComicRepository
import com.mz.game.feature.comic.aggregation.ComicAggregationSource

@Composable
internal fun ProbeNodePickerEffect(
    tabVisible: Boolean,
    selectedSource: ComicAggregationSource,
    state: ComicHubState,
    comicRepository: ComicRepository,
) {
    // Keyed on all three inputs, so changing any one cancels the previous block and checks again.
    // For example, reopening the picker launches a fresh probe.
    LaunchedEffect(tabVisible, selectedSource, state.showNodePicker) {
        if (!tabVisible || selectedSource != ComicAggregationSource.JMAN) return@LaunchedEffect
        if (!state.showNodePicker) return@LaunchedEffect
        state.startNodeProbing(comicRepository)
    }
}
