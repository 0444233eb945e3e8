/*
 * Builds the emergency domain dialog body: a title, an explanatory text, then the action row
 * inside DialogActions. It holds no state of its own. The switching flag and both callbacks pass
 * straight through to EmergencyDomainButtons, so the caller owns the flag and decides what each
 * action does.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 应急域切换弹窗内容区：标题、说明与操作按钮。 */
@Composable
internal fun EmergencyDomainContent(
    title: String,
    body: String,
    switching: Boolean,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    primaryLabel: String,
    secondaryLabel: String,
) {
    Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
    Spacer(Modifier.height(16.dp))
    // Unlike the announcement body, this text is shown even when it is blank.
    Text(body, style = dialogBodyStyle(), color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(24.dp))
    DialogActions {
        EmergencyDomainButtons(
            switching = switching,
            onPrimaryAction = onPrimaryAction,
            onSecondaryAction = onSecondaryAction,
            primaryLabel = primaryLabel,
            secondaryLabel = secondaryLabel,
        )
    }
}
