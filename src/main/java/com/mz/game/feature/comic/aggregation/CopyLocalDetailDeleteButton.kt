/*
 * Renders a delete icon button that calls onDeleteClick directly, with no confirmation step of its
 * own; the RowScope receiver means it can only be called inside a row.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CopyLocalDetailDeleteButton(onDeleteClick: () -> Unit) {
    IconButton(
        onClick = onDeleteClick,
    ) {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = "删除",
        )
    }
}
