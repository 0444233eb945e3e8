/*
 * Renders the change-password button label, switching to a saving text while savingPassword is
 * true; reading the state recomposes the label when it changes.
 */
package com.mz.game.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ChangePasswordButtonText(
    private val savingPassword: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        Text(
            text = if (savingPassword.value) "保存中..." else "修改密码"
        )
    }
}
