/*
 * Renders one character card in a list. The card has a header with avatar, name and edit/delete
 * icons, then optional tags and a persona preview. Below that are a row for starting a chat and
 * binding, a switch for group-chat membership, and a publish button. The composable keeps no state
 * of its own: each action hands the item back through a callback. The caller supplies boundId,
 * groupIds and busy, so the card always reflects the caller's current selection.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.AiCharacterDto

@Composable
internal fun CharacterListItemContent(
    item: AiCharacterDto,
    onPublish: (AiCharacterDto) -> Unit,
    busy: Boolean,
    onEdit: (AiCharacterDto) -> Unit,
    onDelete: (AiCharacterDto) -> Unit,
    onStartChat: (AiCharacterDto) -> Unit,
    onBind: (AiCharacterDto) -> Unit,
    boundId: String?,
    groupIds: Set<String>,
    onGroupChange: (AiCharacterDto, Boolean) -> Unit,
) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank avatarUrl becomes null before reaching CharacterAvatar, so a whitespace-only
            // URL is passed the same way as an absent one.
            CharacterAvatar(item.avatarUrl.takeIf { it.isNotBlank() }, item.name, size = 48)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the name column all remaining width, which keeps the edit and delete
            // icons pinned to the right edge.
            Column(Modifier.weight(1f)) {
                Text(item.name, fontWeight = FontWeight.SemiBold)
                Text(
                    "仅人设 + 工具 · 不含软件库助手策略",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            IconButton(onClick = { onEdit(item) }) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
            IconButton(onClick = { onDelete(item) }) { Icon(Icons.Default.Delete, contentDescription = "删除") }
        }
        // Tags and persona each add their spacer only when present, so an empty field leaves no
        // extra gap.
        if (item.tags.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            TagChipRow(item.tags)
        }
        if (item.persona.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            // The persona preview is capped at three lines with an ellipsis, keeping card heights
            // bounded however long the text is.
            Text(
                item.persona,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onStartChat(item) }, modifier = Modifier.weight(1f)) {
                Text("开聊", maxLines = 1)
            }
            // The button is disabled only when this item is the bound one; a null boundId never
            // equals item.id, so it stays enabled.
            OutlinedButton(
                onClick = { onBind(item) },
                enabled = item.id != boundId,
            ) {
                // Labels are chosen in order: this item bound first, then any other non-blank
                // boundId, e.g. boundId "a" with item.id "b" gives the replace label; null or
                // blank gives the plain bind label.
                Text(
                    when {
                        item.id == boundId -> "已绑定"
                        !boundId.isNullOrBlank() -> "替换绑定"
                        else -> "绑定"
                    },
                    maxLines = 1,
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                "加入多角色群聊",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            // The checked state is recomputed from groupIds on every recomposition, so the switch
            // shows a change only after the caller updates that set.
            Switch(
                checked = item.id in groupIds,
                onCheckedChange = GroupToggleCallback(onGroupChange, item),
            )
        }
        // Publishing stays disabled while busy is true, so it cannot be triggered again until the
        // caller clears the flag.
        TextButton(onClick = { onPublish(item) }, enabled = !busy) { Text("发不完美送全球服") }
    }
}
