/*
 * Shows the secondary button's label stretched to full width and centered, so a label that wraps
 * onto several lines stays centered inside the text button.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun EmergencyDomainSecondaryLabel(secondaryLabel: String) {
    Text(
        secondaryLabel,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
    )
}
