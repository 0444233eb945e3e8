/*
 * Draws the favorite action's bookmark icon: filled with a primary tint when isFavoriteState is
 * true, otherwise outlined with an onSurface tint. Reading the state value makes the icon
 * recompose whenever the favorite status changes.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun FavoriteIcon(isFavoriteState: State<Boolean>) {
    Icon(
        imageVector = if (isFavoriteState.value) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
        contentDescription = "收藏",
        tint = if (isFavoriteState.value) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurface
        },
    )
}
