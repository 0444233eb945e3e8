package com.mz.game.feature.hot

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality compares id, label and icon together.
 */
internal data class HotEditorTypeOption(
    val id: String,
    val label: String,
    val icon: ImageVector,
)
