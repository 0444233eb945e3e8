/*
 * Renders an icon button with the reader back icon that calls onBackClick when tapped.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun BackButton(
    onBackClick: () -> Unit
) {
    IconButton(
        onClick = onBackClick,
    ) {
        CopyMangaReaderBackIcon()
    }
}
