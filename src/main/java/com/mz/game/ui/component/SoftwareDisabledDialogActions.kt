/*
 * Renders the single full-width filled button of the disabled-software notice, whose click calls
 * requestDismiss unchanged; like the other action classes it is a composable function type,
 * invoked with () by SoftwareDisabledDialogContent inside DialogActions.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SoftwareDisabledDialogActions(
    private val requestDismiss: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = requestDismiss,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 2.dp)
        ) {
            Text("好的")
        }
    }
}
