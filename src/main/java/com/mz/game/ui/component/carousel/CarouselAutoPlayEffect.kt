package com.mz.game.ui.component.carousel

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

/**
 * 自动轮播：每隔 [intervalMs] 翻到下一页，末页之后回到第一页；用户正在拖动时跳过这一轮。
 */
@Composable
fun CarouselAutoPlayEffect(
    pagerState: PagerState,
    itemCount: Int,
    intervalMs: Long,
    enabled: Boolean,
) {
    LaunchedEffect(pagerState, itemCount, intervalMs, enabled) {
        if (!enabled || itemCount <= 1) return@LaunchedEffect
        while (true) {
            delay(intervalMs)
            if (!pagerState.isScrollInProgress) {
                pagerState.animateScrollToPage((pagerState.currentPage + 1) % itemCount)
            }
        }
    }
}
