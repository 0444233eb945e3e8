/*
 * Lays out the body of the required update prompt: a title, a line with currentVersion and
 * targetVersion, optional release notes and the VersionUpdateDialogActions row. It mirrors
 * OptionalVersionUpdateDialogContent except that there is no requestDismiss, so context and
 * updateLink are the only values handed on to the actions.
 */
package com.mz.game.ui.component

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VersionUpdateDialogContent(
    private val currentVersion: String,
    private val targetVersion: String,
    private val updateContent: String,
    private val context: Context,
    private val updateLink: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "需要更新新版本",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "当前版本 $currentVersion · 最新版本 $targetVersion",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Whitespace-only notes are treated like empty ones: the notes Text and its 16dp spacer
        // are both skipped, leaving 12dp above the version line and 24dp below it.
        if (updateContent.isNotBlank()) {
            Spacer(modifier = Modifier.height(16.dp))
            // The notes scroll vertically within the space they are given, and the remembered
            // scroll state keeps their position across recompositions.
            Text(
                text = updateContent,
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                style = dialogBodyStyle(),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        DialogActions {
            VersionUpdateDialogActions(
                context = context,
                updateLink = updateLink
            )()
        }
    }
}
