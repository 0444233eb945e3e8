/*
 * Renders the save-email button label from a shared saving flag.
 */
package com.mz.game.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveEmailButtonLabel(
    private val savingEmail: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Reading the flag here makes the label recompose whenever the flag flips.
        Text(if (savingEmail.value) "保存中..." else "保存邮箱")
    }
}
