/*
 * Renders the full-width dismiss button for an announcement and picks its style by forceShow;
 * either way, a click only calls requestDismiss.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mz.game.R

@Composable
fun AnnouncementButton(forceShow: Boolean, requestDismiss: () -> Unit) {
    // Forced mode uses a raised filled button labelled with the remote timeout; otherwise a flat
    // text button shows the OK text.
    if (forceShow) {
        Button(
            modifier = Modifier.fillMaxWidth(),
            onClick = requestDismiss,
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 2.dp
            ),
            shape = RoundedCornerShape(16.dp)
        ) {
            // collectAsState recomposes the label when the remote value changes; the value is
            // divided by 1000, so 5000 shows as 5.
            val timeout = GameRemoteConfig.announcementTimeout.collectAsState().value / 1000
            Text(stringResource(R.string.app_confirm_timeout, timeout))
        }
    } else {
        TextButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = requestDismiss,
            shape = RoundedCornerShape(16.dp)
        ) {
            Text(stringResource(R.string.common_ok))
        }
    }
}
