/*
 * Shows one search-history entry on a single line and ellipsizes any text that overflows.
 */
package com.mz.game.feature.search

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun SearchHistoryItemLabel(item: String) {
    Text(
        text = item,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
