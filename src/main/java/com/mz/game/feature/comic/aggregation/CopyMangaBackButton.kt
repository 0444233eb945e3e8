/*
 * Renders a back-arrow icon button that passes taps to the caller's onBackClick; the arrow is
 * auto-mirrored, so it flips in right-to-left layouts.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun CopyMangaBackButton(onBackClick: () -> Unit) {
    IconButton(onClick = onBackClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
