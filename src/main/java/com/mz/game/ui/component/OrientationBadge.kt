/*
 * Draws compact rounded badges that label a piece of software. OrientationBadge tints itself by
 * orientation and shows its label, while SoftwareBadgesRow places a platform badge beside it.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mz.game.domain.model.SoftwareOrientation

@Composable
fun OrientationBadge(
    orientation: SoftwareOrientation,
    modifier: Modifier = Modifier
) {
    // Only ADULT gets the error-container colours, and every other orientation uses the
    // secondary-container pair; each background is drawn at 90% alpha and matched with its own
    // on-colour for the text.
    Surface(
        modifier = modifier,
        color = if (orientation == SoftwareOrientation.ADULT) {
            MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.9f)
        } else {
            MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.9f)
        },
        shape = RoundedCornerShape(6.dp)
    ) {
        // One line at 10 sp keeps the badge small, and the padding is inside the surface, so the
        // tint reaches 6 dp to each side and 2 dp above and below.
        androidx.compose.material3.Text(
            text = orientation.label,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            color = if (orientation == SoftwareOrientation.ADULT) {
                MaterialTheme.colorScheme.onErrorContainer
            } else {
                MaterialTheme.colorScheme.onSecondaryContainer
            },
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}

@Composable
fun SoftwareBadgesRow(
    platformLabel: String,
    orientation: SoftwareOrientation,
    modifier: Modifier = Modifier
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
    ) {
        // The platform badge comes first, then the orientation badge, 6 dp apart and centred
        // vertically so badges of different heights line up.
        PlatformBadge(platformLabel = platformLabel)
        OrientationBadge(orientation = orientation)
    }
}
