/*
 * Shows a list of items in a horizontal pager and shrinks each page by a factor based on its
 * distance from the current page. One pager state drives three things: the page scaling, the
 * auto-play effect that advances pages on a timer, and the dot indicators below. The config
 * supplies the height, padding, spacing, side scale and auto-play interval.
 */
package com.mz.game.ui.component.carousel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.mz.game.ui.theme.CommunityTheme

/**
 * 定宽横向翻页，两侧按距当前页的偏移量缩放，自动轮播 + 底部圆点指示。
 */
@Composable
fun ScaledCarousel(
    items: List<CarouselItem>,
    modifier: Modifier = Modifier,
    config: CarouselConfig = CarouselConfig(),
    autoPlay: Boolean = true,
    pageContent: @Composable (item: CarouselItem, page: Int) -> Unit
) {
    // An empty list composes nothing at all, so neither the pager nor the indicators appear.
    if (items.isEmpty()) return

    // The page count is read through a lambda, so the pager picks up a changed list size on
    // recomposition.
    val pagerState = rememberPagerState(pageCount = { items.size })

    // Auto-play is switched off when there is only one item, since there is no other page to move
    // to.
    CarouselAutoPlayEffect(
        pagerState = pagerState,
        itemCount = items.size,
        intervalMs = config.autoPlayIntervalMs,
        enabled = autoPlay && items.size > 1
    )

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // beyondViewportPageCount = 1 keeps one extra page composed past the viewport on each
        // side.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().height(config.carouselHeight),
            contentPadding = config.contentPadding,
            beyondViewportPageCount = 1,
            pageSpacing = config.pageSpacing
        ) { page ->
            val scale = calculateCarouselPageScale(page, pagerState, config.sideScale)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        // Scaling in the graphics layer changes only how the page is drawn, so its
                        // layout size and the page spacing stay fixed.
                        scaleX = scale
                        scaleY = scale
                    },
                contentAlignment = Alignment.Center
            ) {
                pageContent(items[page], page)
            }
        }

        // The dots follow currentPage, which is the page closest to the snap position.
        if (items.size > 1) {
            CarouselPageIndicators(
                count = items.size,
                currentPage = pagerState.currentPage,
                modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                activeColor = MaterialTheme.colorScheme.primary,
                inactiveColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            )
        }
    }
}

@CommunityPreview
@Composable
private fun ScaledCarouselPreview() {
    CommunityTheme(true, false) {
        Box(modifier = Modifier.fillMaxSize())
    }
}
