/*
 * Shows a 12sp delete label in the error color; it has no click handler, and its RowScope receiver
 * allows calls only inside a Row.
 */
package com.mz.game.feature.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ReplyDeleteText(colorScheme: ColorScheme) {
    Text(
        text = "删除",
        color = colorScheme.error,
        fontSize = 12.sp
    )
}
