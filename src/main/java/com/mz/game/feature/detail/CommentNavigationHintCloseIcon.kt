/*
 * Draws the close glyph for the comment navigation hint overlay as an 18dp icon, tinted from the
 * supplied color scheme's onSurfaceVariant so it follows the active theme.
 */
package com.mz.game.feature.detail

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 评论导航提示浮层关闭图标（Material Icons.Filled.Close）。
 */
class CommentNavigationHintCloseIcon(
    private val colorScheme: ColorScheme
) {
    @Composable
    operator fun invoke() {
        // The spoken label "关闭" lets accessibility services announce what the icon does.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "关闭",
            modifier = Modifier.size(18.dp),
            tint = colorScheme.onSurfaceVariant
        )
    }
}
