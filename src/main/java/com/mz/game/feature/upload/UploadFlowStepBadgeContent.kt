/*
 * Draws a step badge's label as bold medium-label text in the given accent colour. The padding,
 * 9dp horizontal and 5dp vertical, gives the text room inside whatever container surrounds it.
 */
package com.mz.game.feature.upload

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun UploadFlowStepBadgeContent(
    badge: String,
    accentColor: Color
) {
    // The accent colour applies only to the text, and no background is set here.
    Text(
        text = badge,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
        color = accentColor,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium
    )
}
