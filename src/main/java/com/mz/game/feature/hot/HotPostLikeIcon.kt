/*
 * Draws a small 12dp heart icon for a hot post, tinted with the theme's primary color when the
 * post is liked and with the muted onSurfaceVariant color otherwise. The class holds the post and
 * draws the icon when it is invoked as a composable.
 */
package com.mz.game.feature.hot

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.HotPostDto

class HotPostLikeIcon(
    private val post: HotPostDto,
) {
    @Composable
    operator fun invoke() {
        val icon = Icons.Filled.Favorite
        // Both colors come from MaterialTheme at composition time, so the tint follows the active
        // color scheme.
        val tint =
            if (post.liked) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = tint,
        )
    }
}
