/*
 * Draws the list icon shown inside the catalog button, tinted with the given text colour and
 * labelled for accessibility; the enclosing IconButton supplies the click handling.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class CatalogIcon(
    private val textColor: Color
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.List,
            contentDescription = "目录",
            tint = textColor
        )
    }
}
