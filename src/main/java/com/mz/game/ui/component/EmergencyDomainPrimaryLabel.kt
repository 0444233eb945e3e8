/*
 * Shows the primary button's label as plain text with default styling.
 */
package com.mz.game.ui.component

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun EmergencyDomainPrimaryLabel(primaryLabel: String) {
    Text(primaryLabel)
}
