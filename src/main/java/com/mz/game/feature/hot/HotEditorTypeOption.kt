package com.mz.game.feature.hot

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; equality compares id, label and icon together.
 */
private data class HotEditorTypeOption(
    val id: String,
    val label: String,
    val icon: ImageVector,
)
