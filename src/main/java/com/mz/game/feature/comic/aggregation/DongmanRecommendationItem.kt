/*
 * Builds a lazy-list item that shows the related videos through Recommendations and passes the
 * click callback through unchanged.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.mz.game.data.remote.dongman.DongmanVideoItem

internal fun DongmanRecommendationItem(
    related: List<DongmanVideoItem>,
    onRecommendationClick: (DongmanVideoItem) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Recommendations(related, onRecommendationClick)
}
