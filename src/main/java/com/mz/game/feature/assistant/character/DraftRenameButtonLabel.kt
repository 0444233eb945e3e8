/*
 * Renders the save button label, switching to an in-progress text while busy is true.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DraftRenameButtonLabel(busy: Boolean) {
    Text(if (busy) "保存中…" else "保存")
}
