/*
 * Renders the action row of the required update prompt: one full-width filled button that passes
 * updateLink to openExternalUrl. Unlike OptionalVersionUpdateDialogActions it takes no dismiss
 * callback and adds no second button, so this row offers no way to close the prompt.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VersionUpdateDialogActions(
    private val context: Context,
    private val updateLink: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on context and updateLink, so one click lambda is kept across recompositions and
        // rebuilt only when either key changes.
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
    }
}
