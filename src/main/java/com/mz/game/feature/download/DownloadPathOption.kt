/*
 * Describes one download location a user can pick: its id, labels, icon and tint, grouped by
 * section, with enabled, recommended and premium flags.
 */
package com.mz.game.feature.download

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class DownloadPathOption(
    val pathId: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val iconTint: Color,
    val enabled: Boolean = true,
    val recommended: Boolean = false,
    val premium: Boolean = false,
    val section: String,
)
