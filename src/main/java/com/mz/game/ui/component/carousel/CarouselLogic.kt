package com.mz.game.ui.component.carousel

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.util.lerp
import kotlin.math.absoluteValue

/**
 * Scales a page from [sideScale] up to 1 as it approaches the current pager position.
 */
fun calculateCarouselPageScale(
    page: Int,
    pagerState: PagerState,
    sideScale: Float
): Float {
    // For currentPage 2, fraction 0.25 and page 2, the offset is 0.25 and the lerp fraction is
    // 0.75; offsets of 1 or more keep sideScale.
    val pageOffset = (
        (pagerState.currentPage - page) + pagerState.currentPageOffsetFraction
        ).absoluteValue
    return lerp(
        start = sideScale,
        stop = 1f,
        fraction = 1f - pageOffset.coerceIn(0f, 1f)
    )
}
