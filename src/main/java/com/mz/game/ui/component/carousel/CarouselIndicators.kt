/*
 * Draws a row of round page dots for a carousel, one per page index, with the dot at currentPage
 * larger and in the active color. Each dot gets only a selected flag and the two colors, and
 * animates its color over 280 ms when selection changes.
 */
package com.mz.game.ui.component.carousel

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun CarouselPageIndicators(
    count: Int,
    currentPage: Int,
    modifier: Modifier = Modifier,
    activeColor: Color,
    inactiveColor: Color
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A count of zero or less draws no dots, and a currentPage outside 0 until count leaves
        // every dot inactive.
        for (i in 0 until count) {
            CarouselIndicatorDot(
                selected = i == currentPage,
                activeColor = activeColor,
                inactiveColor = inactiveColor
            )
        }
    }
}

@Composable
private fun CarouselIndicatorDot(
    selected: Boolean,
    activeColor: Color,
    inactiveColor: Color
) {
    val color by animateColorAsState(
        targetValue = if (selected) activeColor else inactiveColor,
        animationSpec = tween(280),
        label = "carouselIndicatorColor"
    )
    // Size switches at once while only color animates; with 2 dp padding a selected dot is 12 dp
    // tall and others 10 dp, so the row's top alignment keeps smaller dots flush with the top.
    val size = if (selected) 8.dp else 6.dp
    Box(
        modifier = Modifier
            .padding(vertical = 2.dp)
            .size(size)
            .clip(CircleShape)
            .background(color)
    )
}
