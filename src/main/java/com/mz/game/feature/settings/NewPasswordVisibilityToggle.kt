/*
 * Draws the shared visibility icon for the new-password field from the caller's holder. The
 * remembered toggle negates that holder's current value on each tap, so repeated taps alternate.
 */
package com.mz.game.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mz.game.ui.component.PasswordVisibilityIconButton

@Composable
internal fun NewPasswordVisibilityToggle(newPasswordVisible: MutableState<Boolean>) {
    val newVisible = newPasswordVisible.value
    PasswordVisibilityIconButton(
        passwordVisible = newVisible,
        onToggle = remember {
            { newPasswordVisible.value = !newPasswordVisible.value }
        },
    )
}
