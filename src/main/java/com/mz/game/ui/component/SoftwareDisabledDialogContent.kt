/*
 * Lays out the disabled-software notice: a fixed title, the reason text and the
 * SoftwareDisabledDialogActions button, with requestDismiss passed straight through to that
 * button.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SoftwareDisabledDialogContent(
    private val reason: String,
    private val requestDismiss: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "软件已关闭",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(modifier = Modifier.height(16.dp))
        // ifBlank substitutes a fixed fallback message when reason is empty or whitespace only, so
        // the body line always shows some text; a reason of "" or "  " displays the fallback
        // instead.
        Text(
            text = reason.ifBlank { "软件暂时不可用，请稍后再试。" },
            style = dialogBodyStyle(),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(24.dp))
        DialogActions {
            SoftwareDisabledDialogActions(
                requestDismiss = requestDismiss
            )()
        }
    }
}
