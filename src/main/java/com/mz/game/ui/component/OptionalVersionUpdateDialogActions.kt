/*
 * Renders the two action buttons of a dismissible update prompt: a filled button that passes
 * updateLink to openExternalUrl, and a text button below it that calls requestDismiss. The class
 * is itself a composable function type, so callers construct it and invoke it with () inside a
 * composition, as OptionalVersionUpdateDialogContent does.
 */
package com.mz.game.ui.component

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdateAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OptionalVersionUpdateDialogActions(
    private val context: Context,
    private val updateLink: String,
    private val requestDismiss: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on context and updateLink, so the same click lambda is kept across recompositions
        // even though the parent builds a new instance of this class each time, and it is rebuilt
        // only when either key changes.
        val update = remember(context, updateLink) {
            { openExternalUrl(context, updateLink) }
        }
        Button(
            onClick = update,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp)
        ) {
            Icon(
                imageVector = Icons.Rounded.SystemUpdateAlt,
                contentDescription = null
            )
            Spacer(Modifier.width(8.dp))
            Text("前往更新")
        }
        TextButton(
            onClick = requestDismiss,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("已知晓")
        }
    }
}
