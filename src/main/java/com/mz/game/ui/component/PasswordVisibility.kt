/*
 * Supplies the show/hide pieces of a password field: an icon button whose icon and accessibility
 * description follow the current visibility flag, and the matching text transformation, so both
 * should get the same flag.
 */
package com.mz.game.ui.component

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import com.mz.game.R

@Composable
fun PasswordVisibilityIconButton(
    passwordVisible: Boolean,
    onToggle: () -> Unit,
    enabled: Boolean = true
) {
    IconButton(onClick = onToggle, enabled = enabled) {
        Icon(
            painter = painterResource(
                if (passwordVisible) R.drawable.baseline_disabled_visible_24
                else R.drawable.baseline_do_disturb_alt_24
            ),
            contentDescription = if (passwordVisible) "隐藏密码" else "显示密码"
        )
    }
}

/**
 * When visible, the text appears as typed; otherwise each character is masked.
 */
fun passwordVisualTransformation(passwordVisible: Boolean): VisualTransformation =
    if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation()
