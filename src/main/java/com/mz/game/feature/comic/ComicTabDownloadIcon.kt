/*
 * Draws the filled download icon in the theme's onSurface colour, so it matches the bug-report
 * icon beside it.
 */
package com.mz.game.feature.comic

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComicTabDownloadIcon {
    @Composable
    fun Content() {
        // Screen readers announce the hard-coded Chinese description, which is not taken from
        // string resources.
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = "已下载",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
