package com.mz.game.ui.component.carousel

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 轮播外观与节奏：页高、两侧露出的内边距、页间距、两侧页缩放比例和自动翻页间隔。
 */
data class CarouselConfig(
    val carouselHeight: Dp = 168.dp,
    val contentPadding: PaddingValues = PaddingValues(horizontal = 32.dp),
    val pageSpacing: Dp = 12.dp,
    val sideScale: Float = 0.88f,
    val autoPlayIntervalMs: Long = 4_000L,
)
