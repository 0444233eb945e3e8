/*
 * Renders a back-arrow icon button that just calls onBackClick when tapped; the auto-mirrored
 * arrow flips for right-to-left layouts, and the description labels it for accessibility.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun CopyLocalDetailBackButton(onBackClick: () -> Unit) {
    IconButton(
        onClick = onBackClick,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回",
        )
    }
}
