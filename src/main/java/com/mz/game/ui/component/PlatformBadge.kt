/*
 * Draws a small rounded, tinted label showing a platform name. The SoftwarePlatform overload
 * passes its label to the String version, so both share one look and the same blank check.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mz.game.domain.model.SoftwarePlatform

@Composable
fun PlatformBadge(
    platformLabel: String,
    modifier: Modifier = Modifier,
) {
    // A blank or empty label returns before the Surface, so nothing is drawn and the badge takes
    // no space.
    if (platformLabel.isBlank()) return
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.85f),
    ) {
        // With maxLines = 1 the badge stays one line high, and a longer label is cut off rather
        // than wrapped.
        Text(
            text = platformLabel,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
fun PlatformBadge(
    platform: SoftwarePlatform,
    modifier: Modifier = Modifier,
) {
    PlatformBadge(platform.label, modifier)
}
