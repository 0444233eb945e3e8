/*
 * Renders the publish button label, switching to an in-progress text while busy is true.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DraftPublishButtonLabel(busy: Boolean) {
    Text(if (busy) "发布中…" else "发布")
}
