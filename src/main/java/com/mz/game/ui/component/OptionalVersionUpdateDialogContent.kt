/*
 * Lays out the body of the dismissible update prompt: a title, a line showing currentVersion and
 * latestVersion, optional release notes, and then the action row. Context, updateLink and
 * requestDismiss are not used here except to be handed to OptionalVersionUpdateDialogActions,
 * which is built and invoked at once inside the DialogActions slot.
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

internal class OptionalVersionUpdateDialogContent(
    private val currentVersion: String,
    private val latestVersion: String,
    private val updateContent: String,
    private val context: Context,
    private val updateLink: String,
    private val requestDismiss: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "发现新版本",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "当前版本 $currentVersion · 最新版本 $latestVersion",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // isNotBlank skips whitespace-only notes too, dropping the 16dp spacer with them; with
        // updateContent of "  " the version line is followed directly by the 24dp spacer.
        if (updateContent.isNotBlank()) {
            Spacer(modifier = Modifier.height(16.dp))
            // verticalScroll with a remembered scroll state lets long notes scroll within the
            // height this Text is given, and keeps the scroll position across recompositions.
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
            OptionalVersionUpdateDialogActions(
                context = context,
                updateLink = updateLink,
                requestDismiss = requestDismiss
            )()
        }
    }
}
