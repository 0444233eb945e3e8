/*
 * Draws a small round close icon that passes its own history entry to onHistoryRemove when tapped.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun SearchHistoryRemoveIcon(item: String, onHistoryRemove: (String) -> Unit) {
    // Clip comes before clickable so the press indication is drawn inside the circle, and
    // contentDescription gives screen readers a delete label.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "删除",
        modifier = Modifier
            .size(16.dp)
            .clip(CircleShape)
            .clickable { onHistoryRemove(item) }
    )
}
