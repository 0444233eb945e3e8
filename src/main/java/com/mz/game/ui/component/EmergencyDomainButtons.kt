/*
 * Lays out the emergency domain dialog's two actions: a filled primary button above a full-width
 * text button. Each button shows its label through its own label composable. Both buttons read the
 * same switching flag.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 应急域切换弹窗内主按钮与文字按钮组。 */
@Composable
internal fun EmergencyDomainButtons(
    switching: Boolean,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    primaryLabel: String,
    secondaryLabel: String,
) {
    Button(
        onClick = onPrimaryAction,
        modifier = Modifier.fillMaxWidth(),
        enabled = !switching,
        shape = RoundedCornerShape(16.dp),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp),
    ) {
        EmergencyDomainPrimaryLabel(primaryLabel = primaryLabel)
    }
    TextButton(
        onClick = onSecondaryAction,
        modifier = Modifier.fillMaxWidth(),
        enabled = !switching,
        shape = RoundedCornerShape(16.dp),
    ) {
        EmergencyDomainSecondaryLabel(secondaryLabel = secondaryLabel)
    }
}
