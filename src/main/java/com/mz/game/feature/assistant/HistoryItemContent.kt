/*
 * Draws one row of a lazy list of conversation summaries, taking the summary by index from the
 * list given at construction. Tapping the text column opens the conversation, and two trailing
 * icon buttons publish or delete it. Each callback receives that same summary object. Nothing is
 * changed here: the callbacks decide what opening, publishing or deleting does.
 */
package com.mz.game.feature.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.feature.assistant.ui.AssistantGlassCard

internal class HistoryItemContent(
    private val items: List<AiConversationSummaryDto>,
    private val onOpen: (AiConversationSummaryDto) -> Unit,
    private val onPublish: (AiConversationSummaryDto) -> Unit,
    private val onDelete: (AiConversationSummaryDto) -> Unit
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or the list access throws.
        val item = items[index]
        AssistantGlassCard(Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(start = 14.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the text column all the width left after both buttons, so that
                // whole area opens the conversation.
                Column(Modifier.weight(1f).clickable { onOpen(item) }) {
                    // A blank or whitespace-only title falls back to a fixed placeholder label.
                    Text(item.title.ifBlank { "未命名对话" }, fontWeight = FontWeight.Medium)
                    Text(item.id, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                IconButton(onClick = { onPublish(item) }) { Icon(Icons.Outlined.Public, contentDescription = "发布") }
                IconButton(onClick = { onDelete(item) }) { Icon(Icons.Outlined.Delete, contentDescription = "删除") }
            }
        }
    }
}
