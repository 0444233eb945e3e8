/*
 * Installs on the state a back handler that matches the selected aggregation source, or null when
 * the tab is hidden or no source applies. Each installed handler returns true to report the back
 * press as consumed.
 */
package com.mz.game.feature.comic

import com.mz.game.feature.comic.aggregation.ComicAggregationSource
import com.mz.game.feature.comic.aggregation.CopyMangaNav
import com.mz.game.feature.comic.aggregation.DongmanNav

internal suspend fun ComicTabScreenUpdateAggregationBackHandler(
    tabVisible: Boolean,
    selectedSource: ComicAggregationSource?,
    state: ComicHubState,
    copyMangaNav: CopyMangaNav,
    dongmanNav: DongmanNav,
) {
    state.aggregationBackHandler =
        when {
            !tabVisible -> null
            selectedSource == null -> null
            selectedSource == ComicAggregationSource.JMAN -> {
                {
                    backToSourcePicker(state)
                    true
                }
            }
            selectedSource == ComicAggregationSource.COPY_MANGA -> {
                {
                    // The nav value checked here is the one passed when this handler was built, so
                    // the handler must be reinstalled when navigation changes; at the hub, back
                    // leaves for the source picker.
                    if (copyMangaNav is CopyMangaNav.Hub) {
                        backToSourcePicker(state)
                    } else {
                        handleCopyMangaBack(state)
                    }
                    true
                }
            }
            selectedSource == ComicAggregationSource.DONGMAN -> {
                {
                    if (dongmanNav is DongmanNav.Hub) {
                        backToSourcePicker(state)
                    } else {
                        handleDongmanBack(state)
                    }
                    true
                }
            }
            else -> null
        }
}
