/*
 * Draws a back-arrow icon button that hands every click to onBackClick and keeps no state.
 */
package com.mz.game.feature.hot

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackButton(onBackClick: () -> Unit) {
    IconButton(onClick = onBackClick) {
        // The auto-mirrored arrow flips in right-to-left layouts; contentDescription labels it for
        // screen readers.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
