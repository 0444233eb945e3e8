/*
 * Draws a back-arrow icon button that calls onBackClick when tapped, with a fixed accessibility
 * label.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackButtonContent(
    onBackClick: () -> Unit
) {
    // AutoMirrored flips the arrow in right-to-left layouts.
    IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
}
