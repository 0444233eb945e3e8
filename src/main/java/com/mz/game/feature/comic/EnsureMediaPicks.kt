/*
 * Runs the media-picks callback only while the tab is visible and no aggregation source is
 * selected.
 */
package com.mz.game.feature.comic

import com.mz.game.feature.comic.aggregation.ComicAggregationSource

internal suspend fun ComicTabScreenEnsureMediaPicks(tabVisible: Boolean, selectedSource: ComicAggregationSource?, onEnsureMediaPicks: suspend () -> Unit) {
    if (tabVisible && selectedSource == null) {
        onEnsureMediaPicks()
    }
}
