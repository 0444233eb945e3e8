/*
 * Draws the outlined bug-report icon in the theme's onSurface colour, so it follows whichever
 * colour scheme is active.
 */
package com.mz.game.feature.comic

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object ComicTabBugReportIcon {
    @Composable
    fun Content() {
        // The fixed Chinese contentDescription is what screen readers announce.
        Icon(
            imageVector = Icons.Outlined.BugReport,
            contentDescription = "出签调试",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
